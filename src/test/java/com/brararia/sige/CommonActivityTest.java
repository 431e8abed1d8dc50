/*
 * Tests what CommonActivity adds, through GameActivity under Robolectric. It covers lifecycle and
 * Back dispatch to ActivityListeners, and activity results passed to handlers, the androidx result
 * registry and the engine. It also covers engine-facing calls (URLs, quitting, the app version)
 * and PermissionsHelper's requests and answers. All the fake callbacks built here append to
 * m_heard, so one list records the order of calls. Each test starts from a reset engine stub and
 * an activity that is only created, so tests drive the later lifecycle steps themselves.
 */
package com.brararia.sige;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;

import com.brararia.astworeloaded.GameActivity;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {
    /**
     * This is shared by all fake callbacks. Entries read name.event, name:request/result, or
     * granted/denied followed by the permission.
     */
    private final List<String> m_heard = new ArrayList<>();
    private ActivityController<GameActivity> m_controller;
    private GameActivity m_activity;

    @Before
    public void setUp() {
        Engine.reset();
        m_controller = Robolectric.buildActivity(GameActivity.class).create();
        m_activity = m_controller.get();
    }

    /**
     * Every callback logs itself; only onBackPressed returns a value, consumesBack, so a test
     * picks which listener stops the Back dispatch.
     */
    private ActivityListener listener(final String name, final boolean consumesBack) {
        return new ActivityListener() {
            @Override public void onStart() { m_heard.add(name + ".start"); }
            @Override public void onResume() { m_heard.add(name + ".resume"); }
            @Override public void onPause() { m_heard.add(name + ".pause"); }
            @Override public void onStop() { m_heard.add(name + ".stop"); }
            @Override public void onDestroy() { m_heard.add(name + ".destroy"); }
            @Override public boolean onBackPressed() { m_heard.add(name + ".back"); return consumesBack; }
        };
    }

    /**
     * Logs the request and result codes it sees and answers handles, which decides whether later
     * handlers run.
     */
    private ActivityResultHandler handler(final String name, final boolean handles) {
        return (aRequestCode, aResultCode, aData) -> {
            m_heard.add(name + ":" + aRequestCode + "/" + aResultCode);
            return handles;
        };
    }

    private PermissionsHelper.IListener permissionListener() {
        return new PermissionsHelper.IListener() {
            @Override public void onPermissionGranted(String aPermission) { m_heard.add("granted " + aPermission); }
            @Override public void onPermissionDenied(String aPermission) { m_heard.add("denied " + aPermission); }
        };
    }

    /** Launches its input intent; a non-null synchronous result is answered without launching. */
    private static ActivityResultContract<Intent, ActivityResult> contract(final ActivityResult synchronous) {
        return new ActivityResultContract<Intent, ActivityResult>() {
            @Override public Intent createIntent(Context context, Intent input) { return input; }
            @Override public ActivityResult parseResult(int resultCode, Intent intent) { return new ActivityResult(resultCode, intent); }
            @Override public SynchronousResult<ActivityResult> getSynchronousResult(Context context, Intent input) {
                return synchronous == null ? null : new SynchronousResult<>(synchronous);
            }
        };
    }

    @Test
    public void listenersHearTheLifecycleAndTheFirstThatConsumesBackStopsTheFinish() {
        ActivityListener first = listener("first", false);
        ActivityListener consumer = listener("consumer", true);
        // Adding the same listener twice is refused with false, so that listener is never called
        // twice.
        assertTrue(m_activity.addActivityListener(first));
        assertFalse(m_activity.addActivityListener(first));
        m_activity.addActivityListener(consumer);
        m_activity.addActivityListener(listener("last", false));
        // Each lifecycle step reaches all listeners, in the order they were added, before the next
        // step starts.
        m_controller.start().resume().pause().stop();
        assertEquals(Arrays.asList("first.start", "consumer.start", "last.start", "first.resume", "consumer.resume",
            "last.resume", "first.pause", "consumer.pause", "last.pause", "first.stop", "consumer.stop", "last.stop"), m_heard);

        m_heard.clear();
        // first answers false, so dispatch goes on; consumer answers true, so last is never asked
        // and the activity does not finish.
        m_activity.onBackPressed();
        assertEquals(Arrays.asList("first.back", "consumer.back"), m_heard);
        assertFalse(m_activity.isFinishing());

        // Removal answers true once and false after that. With no listener consuming Back, the
        // default handling finishes the activity.
        assertTrue(m_activity.removeActivityListener(consumer));
        assertFalse(m_activity.removeActivityListener(consumer));
        m_activity.onBackPressed();
        assertTrue(m_activity.isFinishing());
        m_heard.clear();
        // Destroy reaches only the two listeners still registered.
        m_controller.destroy();
        assertEquals(Arrays.asList("first.destroy", "last.destroy"), m_heard);
    }

    @Test
    public void resultsGoThroughTheHandlersTheRegistryAndTheEngine() {
        List<ActivityResult> results = new ArrayList<>();
        ActivityResult synchronous = new ActivityResult(7, null);
        // Both launchers are registered before start, as the androidx registry requires. The
        // immediate one answers synchronously, while the other really starts something.
        ActivityResultLauncher<Intent> immediate = m_activity.registerForActivityResult(contract(synchronous), results::add);
        ActivityResultLauncher<Intent> launcher = m_activity.registerForActivityResult(contract(null), results::add);
        m_controller.start().resume();
        ShadowActivity shadow = shadowOf(m_activity);

        // The synchronous result is not delivered inside launch but posted, so it appears only
        // after the main looper is idled.
        immediate.launch(new Intent());
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(synchronous), results);

        // a plain start for result; its answer goes to the handlers in order, then the registry and the engine
        launcher.launch(new Intent("test.PICK"));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("test.PICK", started.intent.getAction());
        // first declines and handles accepts, so last is never called. Accepting does not keep the
        // result from the registry callback, which gets the same data object, nor from the engine.
        m_activity.addResultHandler(handler("first", false));
        m_activity.addResultHandler(handler("handles", true));
        m_activity.addResultHandler(handler("last", true));
        Intent data = new Intent("test.DATA");
        // RESULT_OK is -1, which is why the log entries end in /-1.
        m_activity.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList("first:" + started.requestCode + "/-1", "handles:" + started.requestCode + "/-1"), m_heard);
        assertSame(data, results.get(1).getData());
        assertTrue(Engine.called("nativeOnActivityResult", started.requestCode, Activity.RESULT_OK, data));

        // a request code that the registry does not know, as the engine starts one, still reaches the engine
        m_activity.onActivityResult(4242, Activity.RESULT_OK, null);
        assertTrue(Engine.called("nativeOnActivityResult", 4242, Activity.RESULT_OK, null));
        // Nothing is added to results, as no launcher owns 4242.
        assertEquals(2, results.size());

        // a permission request goes to the system under the registry's request code
        String[] camera = {Manifest.permission.CAMERA};
        launcher.launch(new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", camera));
        // The REQUEST_PERMISSIONS action makes the registry request permissions instead of
        // starting an activity. Its answer, fed back through onActivityResult with the same code,
        // reaches the launcher's callback as the third result.
        ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
        assertArrayEquals(camera, permissions.requestedPermissions);
        m_activity.onActivityResult(permissions.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(3, results.size());

        // an intent sender is started; when sending fails, a cancelled result carries the exception
        PendingIntent pending = PendingIntent.getActivity(m_activity, 0, new Intent("test.SEND"), PendingIntent.FLAG_IMMUTABLE);
        Intent senderRequest = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
            .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", new IntentSenderRequest.Builder(pending).build());
        // The first send succeeds and only records the sender, adding no result.
        launcher.launch(senderRequest);
        assertEquals(pending.getIntentSender(), shadow.getLastIntentSenderRequest().intentSender);
        // Now sending throws. The registry turns the exception into a posted RESULT_CANCELED
        // result, which shows up after idling as the fourth entry.
        shadow.setThrowIntentSenderException(true);
        launcher.launch(senderRequest);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityResult failed = results.get(3);
        assertEquals(Activity.RESULT_CANCELED, failed.getResultCode());
        assertTrue(failed.getData().getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION")
            instanceof IntentSender.SendIntentException);
    }

    @Test
    public void engineCallsStartFinishAndAnswerTheVersion() {
        // openUrl starts ACTION_VIEW on the parsed URI; quit starts the home screen as a new task,
        // with exactly that one flag.
        m_controller.start().resume();
        ShadowActivity shadow = shadowOf(m_activity);
        m_activity.openUrl("https://example.com/news");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
        m_activity.quit();
        Intent home = shadow.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        // From here on, intents that resolve to nothing fail as they would on a device. openUrl
        // with a scheme nothing handles starts nothing and lets no exception out to the caller.
        shadowOf(m_activity.getApplication()).checkActivities(true);
        m_activity.openUrl("nothing-opens-this:");
        assertEquals(null, shadow.getNextStartedActivity());

        // The version comes from the package manager, 1.0 and 1 here; with the package info gone,
        // it falls back to Unknown and 0.
        assertEquals("1.0", m_activity.getVersion());
        assertEquals(1, m_activity.getVersionCode());
        shadowOf(m_activity.getPackageManager()).removePackage(m_activity.getPackageName());
        assertEquals("Unknown", m_activity.getVersion());
        assertEquals(0, m_activity.getVersionCode());

        // forceFinish alone leaves the activity finishing.
        m_activity.forceFinish();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void permissionsAreGrantedExplainedOrRequested() {
        m_controller.start().resume();
        // Each permission has its own request code, 10334 for write and 10333 for read, as the
        // asserts below pin.
        PermissionsHelper helper = new PermissionsHelper(m_activity, permissionListener());
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A granted permission answers PERMISSION_GRANTED, and a due rationale answers
        // PERMISSION_NEED_EXPLANATION. Neither makes a system request, so the last request is
        // still null afterwards.
        assertEquals(PermissionsHelper.PERMISSION_GRANTED, helper.requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE));

        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(PermissionsHelper.PERMISSION_NEED_EXPLANATION, helper.requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(null, shadowOf(m_activity).getLastRequestedPermission());

        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // Without a rationale, the system request is made at once and PERMISSIONS_REQUEST is
        // returned.
        assertEquals(PermissionsHelper.PERMISSIONS_REQUEST, helper.requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(10334, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(m_activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(PermissionsHelper.PERMISSIONS_REQUEST, helper.requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals(10333, shadowOf(m_activity).getLastRequestedPermission().requestCode);

        // CAMERA answers PERMISSION_INVALID from requestPermission, unlike the two storage
        // permissions.
        assertEquals(PermissionsHelper.PERMISSION_INVALID, helper.requestPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void theSystemsAnswerReachesTheListener() {
        // The test keeps no reference to the helper; creating it is enough for the answers below
        // to reach its listener.
        new PermissionsHelper(m_activity, permissionListener());
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission named to the listener follows the request code, not the array: 10333 with
        // the write array reports READ denied. An empty grant array counts as denied, and the
        // unknown codes 10335 and 10332 reach no one.
        m_activity.onRequestPermissionsResult(10334, write, new int[] {PackageManager.PERMISSION_GRANTED});
        m_activity.onRequestPermissionsResult(10333, write, new int[] {PackageManager.PERMISSION_DENIED});
        m_activity.onRequestPermissionsResult(10334, write, new int[0]);
        m_activity.onRequestPermissionsResult(10335, write, new int[] {PackageManager.PERMISSION_GRANTED});
        m_activity.onRequestPermissionsResult(10332, write, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("granted " + write[0], "denied " + Manifest.permission.READ_EXTERNAL_STORAGE,
            "denied " + write[0]), m_heard);
    }
}
