/*
 * Tests APKExpansionHelper's path from checking the main expansion file for version 3 to one of
 * two outcomes. Either the file is handed to the engine as a ZipResourceFile, or the helper asks
 * for write permission and runs the downloader service. Each test starts from a reset engine stub,
 * a set-up GameActivity and a created DownloaderService whose binder is registered for binding.
 * Results are read from the calls the engine stub records, and looper work runs only when idle()
 * drains it.
 */
package com.brararia.sige;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.astworeloaded.AlarmReceiver;
import com.brararia.astworeloaded.DownloaderService;
import com.brararia.astworeloaded.GameActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import enginestub.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionHelperTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application m_app = RuntimeEnvironment.getApplication();
    private GameActivity m_activity;
    private ServiceController<DownloaderService> m_service;
    private APKExpansionHelper m_helper;
    private File m_mainFile;

    @Before
    public void setUp() {
        Engine.reset();
        // This is kept equal to the version used for m_mainFile below; the file name asserted
        // later is main.3.
        Engine.mainVersion = 3;
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_service = Robolectric.buildService(DownloaderService.class).create();
        // Binding to DownloaderService now yields the binder of m_service, so the state the helper
        // drives can be seen through m_service.get().
        shadowOf(m_app).setComponentNameAndServiceForBindService(
            new ComponentName(m_app, DownloaderService.class), m_service.get().onBind(new Intent()));
        m_helper = new APKExpansionHelper(m_activity);
        m_mainFile = new File(Helpers.generateSaveFileName(m_activity, Helpers.getExpansionAPKFileName(m_activity, true, 3)));
        // Only the folder is made; no test finds a file there unless it writes one.
        m_mainFile.getParentFile().mkdirs();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * When valid, this builds a zip with one entry; otherwise it writes 100 zero bytes, which
     * cannot be read as a zip. finish writes the zip's central directory, while the outer try
     * still closes the stream.
     */
    private void writeMainFile(boolean valid) throws IOException {
        try (FileOutputStream out = new FileOutputStream(m_mainFile)) {
            if (!valid) {
                out.write(new byte[100]);
                return;
            }
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("level1.dat"));
            zip.write("level one".getBytes());
            zip.finish();
        }
    }

    @Test
    public void aValidFileIsHandedToTheEngineWithoutAskingForPermission() throws IOException {
        writeMainFile(true);
        m_helper.setup();
        idle();
        // The name follows main.<version>.<package>.obb and sits under Android/obb/<package>/; no
        // permission request is made when the file is already valid.
        assertEquals("main.3.com.brararia.astworeloaded.obb", m_mainFile.getName());
        assertTrue(m_mainFile.getPath().endsWith("Android/obb/com.brararia.astworeloaded/" + m_mainFile.getName()));
        assertTrue(Engine.callsOf("resourceReady").get(0).get(0) instanceof ZipResourceFile);
        assertNull(shadowOf(m_activity).getLastRequestedPermission());
    }

    @Test
    public void anAbsentFileIsDownloadedOnceWriteIsGrantedAndTheLicenceRefusalStopsIt() {
        // No file exists, so setup asks for write permission under request code 10334. Granting it
        // through the activity starts DownloaderService and tells the engine downloadStarted.
        m_helper.setup();
        idle();
        assertEquals(10334, shadowOf(m_activity).getLastRequestedPermission().requestCode);
        m_activity.onRequestPermissionsResult(10334, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(m_app).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), started.getComponent().getClassName());
        assertTrue(Engine.called("downloadStarted"));

        // Running the start command makes the service report STATE_FAILED_UNLICENSED through the
        // helper. Progress is forwarded to the engine as long values, here 1000 and 250.
        m_service.withIntent(started).startCommand(0, 1);
        idle();
        assertTrue(Engine.called("downloadStopped", IDownloaderClient.STATE_FAILED_UNLICENSED));
        m_helper.onDownloadProgress(new DownloadProgressInfo(1000, 250));
        assertTrue(Engine.called("downloadProgress", 1000L, 250L));
    }

    @Test
    public void aDenialStopsAndProceedAsksAgainAfterTheExplanation() {
        // With a rationale due, setup only asks the engine to explain and requests nothing.
        // proceed then requests WRITE, and a denial ends in downloadStopped with 100.
        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        m_helper.setup();
        assertTrue(Engine.called("showExplanation"));
        assertNull(shadowOf(m_activity).getLastRequestedPermission());
        m_helper.proceed();
        assertArrayEquals(new String[] {WRITE}, shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);
        m_activity.onRequestPermissionsResult(10334, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Engine.called("downloadStopped", 100));
    }

    @Test
    public void aCompletedDownloadIsCheckedByCrcAndAnInvalidFileIsDeleted() throws IOException {
        // An unreadable file yields no resourceReady. A completed download of that file fails the
        // check, deletes the file and stops with 31. A valid file after the same state gives
        // exactly one resourceReady.
        writeMainFile(false);
        m_helper.setup();
        idle();
        assertTrue(Engine.callsOf("resourceReady").isEmpty());
        m_helper.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertFalse(m_mainFile.exists());
        assertTrue(Engine.called("downloadStopped", 31));

        writeMainFile(true);
        m_helper.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(1, Engine.callsOf("resourceReady").size());
    }

    @Test
    public void waitingForWifiOffersSettingsContinueAndClose() {
        m_helper.setup();
        idle();
        // Wi-Fi is reported connected for the Wi-Fi-disabled pause, and picking item 1 in that
        // dialog leaves the downloader's stored flags at 0.
        ShadowConnectivityManager connectivity = shadowOf(m_activity.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        m_helper.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(0, m_service.get().getSharedPreferences("downloader", 0).getInt("flags", 0));

        // With Wi-Fi down, the cellular pause shows the three listed choices. Picking Continue
        // over the mobile network stores flag 1 in the service's downloader preferences. The
        // service then reports STATE_FAILED_UNLICENSED, and the dialog is dismissed.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        m_helper.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Wi-Fi settings", "Continue over the mobile network", "Close"},
            shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(1, m_service.get().getSharedPreferences("downloader", 0).getInt("flags", 0));
        assertTrue(Engine.called("downloadStopped", IDownloaderClient.STATE_FAILED_UNLICENSED));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anAlarmStartsTheDownloadService() {
        // With no main file written, an alarm broadcast alone is enough to start
        // DownloaderService.
        new AlarmReceiver().onReceive(m_app, new Intent(m_app, AlarmReceiver.class));
        assertEquals(DownloaderService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
    }
}
