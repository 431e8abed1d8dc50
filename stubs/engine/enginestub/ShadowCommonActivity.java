// Stand-in for the game's native engine: takes CommonActivity's native callback. See README.
package enginestub;

import android.app.Activity;
import android.content.Intent;

import com.brararia.sige.CommonActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CommonActivity.class)
public class ShadowCommonActivity extends ShadowNativeActivity {
    @Implementation
    protected static void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
        Engine.call("nativeOnActivityResult", aRequestCode, aResultCode, aData);
    }
}
