/*
 * Tests the small helpers the engine calls through: alert dialogs and toasts, input device sources
 * and axis ranges, the network status observer and the web frame popup. Each test runs on a set-up
 * GameActivity with a reset engine stub. Posted work is drained by idle() before the asserts on
 * recorded engine calls.
 */
package com.brararia.sige;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brararia.astworeloaded.GameActivity;

import enginestub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SigeHelpersTest {
    private GameActivity m_activity;

    @Before
    public void setUp() {
        Engine.reset();
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertsShowDismissCloseAndToast() {
        AlertHelper alert = new AlertHelper(m_activity);
        alert.show("Saved game", "Your progress was saved.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved game", shadowOf(dialog).getTitle());
        assertEquals("Your progress was saved.", shadowOf(dialog).getMessage());
        // The dialog's only button is labelled Dismiss. Clicking it reports dismissed once, and
        // the later close of the already dismissed dialog adds no second report.
        assertEquals("Dismiss", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        alert.close();
        idle();
        assertEquals(1, Engine.callsOf("dismissed").size());

        // A dialog closed by the engine is hidden and still reports dismissed, bringing the count
        // to two.
        alert.show("Again", "Closed by the engine.");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        alert.close();
        idle();
        assertFalse(second.isShowing());
        assertEquals(2, Engine.callsOf("dismissed").size());

        alert.toast("Level up");
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void inputDevicesMergeSourcesAndReportAxes() {
        ShadowInputManager input = Shadow.extract(m_activity.getSystemService(InputManager.class));
        InputDevice pad = new InputDevice.Builder().setId(41).setSources(InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.02f, 0.01f, 0f)
            .addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0.1f, 0.05f, 0f).build();
        input.addInputDevice(pad);
        input.addInputDevice(new InputDevice.Builder().setId(42).setSources(InputDevice.SOURCE_ANY).build());
        // The sources of both devices are merged and the joystick bits must be present. Because
        // SOURCE_ANY has its top bit set, the positive check holds only if device 42's sources are
        // not merged as they stand.
        int sources = InputDeviceHelper.getInputSources();
        assertEquals(InputDevice.SOURCE_JOYSTICK, sources & InputDevice.SOURCE_JOYSTICK);
        assertTrue(sources > 0);

        // A null device reports nothing. For the joystick, each axis gives its min, its max and a
        // third value. That value is 0.1 for X (flat 0.02, fuzz 0.01) and 0.15, flat plus fuzz,
        // for Z (flat 0.1, fuzz 0.05).
        InputDeviceHelper.getMotionRanges(null);
        assertTrue(Engine.calls.isEmpty());
        InputDeviceHelper.getMotionRanges(pad);
        assertTrue(Engine.called("onAxisInfo", MotionEvent.AXIS_X, -1f, 1f, 0.1f));
        assertTrue(Engine.called("onAxisInfo", MotionEvent.AXIS_Z, 0f, 1f, 0.1f + 0.05f));
    }

    /**
     * A negative type means no active network; every change is announced with CONNECTIVITY_ACTION,
     * and the receiver runs when the looper is idled.
     */
    private void network(int type, boolean connected) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(null, type, 0, true,
            connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(m_activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        m_activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void theNetworkStatusFollowsConnectivity() {
        // The first change comes before start and the last after stop; the whole sequence of
        // updateNetworkStatus values is compared as one string.
        NetworkObserver observer = new NetworkObserver(m_activity);
        network(ConnectivityManager.TYPE_WIFI, true);
        observer.start();
        network(ConnectivityManager.TYPE_ETHERNET, true);
        network(ConnectivityManager.TYPE_MOBILE, true);
        network(-1, false);
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_BLUETOOTH, true);
        observer.stop();
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(Engine.callsOf("updateNetworkStatus").toString(), "[[3], [4], [2], [1], [1]]");
    }

    @Test
    public void theWebFrameShowsThePageAndCloses() {
        // The game view is set first so the test can check that opening the frame leaves it as the
        // content's first child, since the frame lives in a PopupWindow rather than in the
        // activity's layout.
        View game = new View(m_activity);
        m_activity.setContentView(game);
        ViewGroup activityContent = m_activity.findViewById(android.R.id.content);
        WebFrameHelper frame = new WebFrameHelper(m_activity);
        frame.openFrame("https://example.com/help");
        PopupWindow popup = shadowOf(m_activity.getApplication()).getLatestPopupWindow();
        assertTrue(frame.isShown() && popup.isShowing());
        assertSame(game, activityContent.getChildAt(0));
        // The popup's content holds the WebView at index 0, loaded with the URL, with JavaScript
        // on and SimpleWebViewClient set. The close button, drawn from wf_close_btn, is at index
        // 1.
        ViewGroup content = (ViewGroup) popup.getContentView();
        WebView web = (WebView) content.getChildAt(0);
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getWebViewClient() instanceof SimpleWebViewClient);
        ImageButton close = (ImageButton) content.getChildAt(1);
        assertEquals(R.drawable.wf_close_btn, shadowOf(close.getDrawable()).getCreatedFromResId());
        // The close button hides the frame and dismisses the popup; a later closeFrame is
        // harmless, and the activity content keeps its single child.
        close.performClick();
        assertFalse(frame.isShown() || popup.isShowing());
        frame.closeFrame();
        assertEquals(1, activityContent.getChildCount());

        // Opening while a frame is shown dismisses the earlier popup, and closeFrame then hides
        // the newer one.
        frame.openFrame("https://example.com/a");
        PopupWindow first = shadowOf(m_activity.getApplication()).getLatestPopupWindow();
        frame.openFrame("https://example.com/b");
        assertFalse(first.isShowing());
        frame.closeFrame();
        assertFalse(frame.isShown() || shadowOf(m_activity.getApplication()).getLatestPopupWindow().isShowing());
    }
}
