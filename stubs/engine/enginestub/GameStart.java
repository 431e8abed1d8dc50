// The start: launches GameActivity under Robolectric (the Android host here) with the engine
// stand-in, and prints what happened. Run: mvn -q test -Dtest=GameStart
package enginestub;

import android.view.WindowManager;

import com.brararia.astworeloaded.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().get();
        boolean keepScreenOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("GameActivity " + activity.getLifecycle().getCurrentState().name().toLowerCase()
            + ": version " + activity.getVersion() + " (" + activity.getVersionCode() + ")"
            + ", keep screen on " + keepScreenOn
            + ", system UI flags 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility())
            + ", engine calls " + Engine.calls);
    }
}
