// Stand-in for the game's native engine: takes NetworkObserver's native callback. See README.
package enginestub;

import com.brararia.sige.NetworkObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkObserver.class)
public class ShadowNetworkObserver {
    @Implementation
    protected static void updateNetworkStatus(int aStatus) {
        Engine.call("updateNetworkStatus", aStatus);
    }
}
