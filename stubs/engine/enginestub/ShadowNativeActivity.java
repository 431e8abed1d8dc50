// Stand-in for the game's native engine: NativeActivity would load the engine's library; this
// shadow skips that and runs only Activity.onCreate. See README.
package enginestub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity m_nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // NativeActivity.onCreate also claims the window's surface and input queue; here neither
        // is claimed.
        reflector(ActivityReflector.class, m_nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
