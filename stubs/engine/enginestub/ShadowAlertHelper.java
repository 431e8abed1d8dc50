// Stand-in for the game's native engine: takes AlertHelper's native callback. See README.
package enginestub;

import com.brararia.sige.AlertHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AlertHelper.class)
public class ShadowAlertHelper {
    @Implementation
    protected static void dismissed() {
        Engine.call("dismissed");
    }
}
