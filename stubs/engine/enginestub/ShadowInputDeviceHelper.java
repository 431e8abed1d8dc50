// Stand-in for the game's native engine: takes InputDeviceHelper's native callback. See README.
package enginestub;

import com.brararia.sige.InputDeviceHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InputDeviceHelper.class)
public class ShadowInputDeviceHelper {
    @Implementation
    protected static void onAxisInfo(int aAxis, float aMinValue, float aMaxValue, float aTolerance) {
        Engine.call("onAxisInfo", aAxis, aMinValue, aMaxValue, aTolerance);
    }
}
