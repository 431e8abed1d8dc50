// Stand-in for the game's native engine: takes NetworkObserver's native callback. See README.
package enginestub;

import com.brararia.sige.NetworkObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(NetworkObserver.class)
public class ShadowNetworkObserver extends ShadowBroadcastReceiver {
    @Implementation
    protected static void updateNetworkStatus(int aStatus) {
        Engine.call("updateNetworkStatus", aStatus);
    }
}
