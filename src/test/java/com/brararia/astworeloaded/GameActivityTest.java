/*
 * Drives GameActivity through its whole lifecycle under Robolectric. It checks that the activity
 * keeps the screen on and enters sticky immersive mode at creation. It also checks that the
 * activity re-enters that mode both when its system UI visibility listener fires and on every
 * resume. IMMERSIVE is the exact flag set expected, so any added or dropped flag fails the
 * equality checks.
 */
package com.brararia.astworeloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Test
    public void startsFullScreenAndFollowsItsLifecycle() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());

        // Clearing the flags and firing the registered visibility listener with 0 must bring the
        // full set back at once.
        decor.setSystemUiVisibility(0);
        shadowOf(decor).getOnSystemUiVisibilityChangeListener().onSystemUiVisibilityChange(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        controller.start().resume();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        // Flags cleared while paused are restored by the next resume alone, with no visibility
        // callback.
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // After stop the lifecycle falls back to CREATED, and only destroy reaches DESTROYED.
        controller.pause().stop();
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        controller.destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
    }
}
