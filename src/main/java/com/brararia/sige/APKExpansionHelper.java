/*
 * Finds, downloads and checks the app's main and patch expansion files, then opens them as one
 * archive and hands it to native code. setup() must run first: it fills both ExpansionInfo slots
 * and loads the service and activity classes named by native code. It then connects the downloader
 * stub and either calls ready() or starts a permission request or a download. Permission callbacks
 * and downloader callbacks drive the rest. Results are reported through the static native methods.
 */
package com.brararia.sige;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Messenger;
import android.provider.Settings;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APKExpansionHelper implements IDownloaderClient, PermissionsHelper.IListener {
	private static final Logger LOG =  LoggerFactory.getLogger(APKExpansionHelper.class);	
	/**
	 * Notification cancelled when a completed download fails validation.
	 */
	private static final int NOTIFICATION_ID = -908767821;
	/**
	 * Validation level passed to the native check before any download starts; files that fail it
	 * are deleted.
	 */
	private static int ValidationSize = 1;
	/**
	 * Stricter level, used once the downloader reports completion or says no download is needed.
	 */
	private static int ValidationCRC = 10;
	/**
	 * Code passed to downloadStopped when storage permission is refused or cannot be requested.
	 */
	private static int STATE_NO_PERMISSIONS = 100;

	/* subclasses */
    private class ExpansionInfo
    {
    	/**
    	 * Zero, as returned by expansionFileVersion, means the file is not expected, and
    	 * expansionFilesDelivered neither looks for it nor validates it.
    	 */
    	public int version = 0;
    	public boolean patch = false;
    	public String fileName = "";
    	/**
    	 * Set only by expansionFilesDelivered, and only for a file that exists on disk; otherwise
    	 * it keeps its previous value.
    	 */
    	public boolean ready = false;
    }
    
    /* fields */
    private Class<?> m_downloadServiceClass;
	/**
	 * Proxy to the download service, assigned in onServiceConnected; showActionDialog calls
	 * through it.
	 */
	private	IDownloaderService m_remoteService = null;
	/**
	 * Created in setup's UI-thread task; start and stop do nothing while it is null.
	 */
	private IStub m_downloaderClientStub = null;
	private Activity m_activity = null;
	/**
	 * Index 0 holds the main file and index 1 the patch; setup fills both, and the other methods
	 * assume it has run.
	 */
	private ExpansionInfo[] m_expansions = new ExpansionInfo[2];
	@SuppressWarnings("unused") private int m_currentDownloadIndex = -1;
	private PermissionsHelper m_permissionHelper = null;
	private Class<?> m_activityClass;

    /* native definitions */
	private static native void downloadProgress(long total, long progress);
	private static native void downloadStarted();
	private static native void downloadStopped(int statusCode);
	private static native void resourceReady(ZipResourceFile expFile);
	private static native void showExplanation();
	private static native String downloadServiceClass();
	private static native String activityClass();
	private static native int expansionFileVersion(boolean isPatch);
	private static native boolean validateExpansionFile(final String fileName, boolean isPatch, int validationSize);
	
	/* Implementation */

	/* public */
	/* regular methods */
	APKExpansionHelper(Activity activity)
	{
		m_activity = activity;
	}
	
	/**
	 * Opens the main and patch files as a single ZipResourceFile through the expansion library,
	 * using the versions found by setup, and passes it to native code. On IOException only an
	 * error is logged, and native code is not told.
	 */
	public void ready() // it provides new resource to native layer
	{
		try {
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(m_activity,
    				m_expansions[0].version, m_expansions[1].version);
			resourceReady(expansionFile);
		} catch (IOException e) {
			LOG.error("Can't open zip expansion file.");
		}
	}
	
	private void downloadExpansion()
	{	
		LOG.debug("Try to download expansions");
		
		// The downloader is started on the UI thread. Its pending intent relaunches the activity
		// class named by native code, and the CLEAR_TOP and SINGLE_TOP flags reuse a running
		// instance.
		m_activity.runOnUiThread(new Runnable(){
			@Override public void run()
			{
				try {
					int rc = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_activity,
							PendingIntent.getActivity(m_activity, 0, 
									(new Intent(m_activity, m_activityClass)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
									PendingIntent.FLAG_UPDATE_CURRENT),
							m_downloadServiceClass);
					downloadStarted();
					// downloadStarted is reported even when nothing has to be downloaded; the
					// files are then checked at CRC level and handed to the native layer.
					if (rc != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) return;
					
					// nothing to download, so the files must already be valid
			        if (!expansionFilesDelivered(ValidationCRC))
		        	{
		        		LOG.error("Logic error. We try to download expansion files but file doesn't exists.");
		        		// Finishing the activity is the only response here; no stop code is sent
		        		// to native code.
		        		m_activity.finish();
		        	}
		        	else ready();
					
				} catch (PackageManager.NameNotFoundException e) {
	        		LOG.error("Cannot find own package! MAYDAY!");
					// Without its own package the download cannot be started, so the activity is
					// closed.
					m_activity.finish(); // it is the best case we can do...
				}			  			
			}
		});
	}
	
	private void checkAndDownload()
	{
        // Quick size-level check; if the files are already present, no download is started.
        if (expansionFilesDelivered(ValidationSize)) {
        	ready();
        } else { // not loaded starts loading proccess...
        	downloadExpansion();
        }
	}
	
	@Override public void onPermissionGranted(String permission)
	{
		LOG.debug("onPermissionGranted");
		// Posting to the UI thread keeps checkAndDownload on the same thread as the download path
		// in setup.
		m_activity.runOnUiThread(new Runnable(){
			@Override public void run()
			{
				checkAndDownload();
			}
		});
	}
	
	@Override public void onPermissionDenied(String permission)
	{
		LOG.debug("onPermissionDenied");
		// Native code learns of the refusal only through the STATE_NO_PERMISSIONS stop code.
		downloadStopped(STATE_NO_PERMISSIONS);
	}
	
	/**
	 * Asks for storage permission again, without a rationale check. It does nothing unless setup
	 * created the permission helper, which happens only on API 23 and above when the files were
	 * missing.
	 */
	public void proceed()
	{
		if (m_permissionHelper == null) return;
		
		m_activity.runOnUiThread(new Runnable() {
			@Override public void run()
			{
				// Any answer other than PERMISSIONS_REQUEST means no system dialog will follow, so
				// native code is told to stop.
				if (m_permissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionsHelper.PERMISSIONS_REQUEST) {
					LOG.error("Logical error. proceed()");
					downloadStopped(STATE_NO_PERMISSIONS);
				}
			}
		});
	}
	
	@SuppressLint("NewApi") public void setup()
	{		
		// The slots are created before the UI task is posted, so the array is filled as soon as
		// setup returns; slot 1 is flagged as the patch.
		m_expansions[0] = new ExpansionInfo();
		m_expansions[1] = new ExpansionInfo();
		m_expansions[1].patch = true;
		m_activity.runOnUiThread(new Runnable(){
		@Override public void run()
		{
			try {
				// The class names come from native code. If either class cannot be loaded, the
				// task returns with both versions left at zero and nothing reported to native
				// code.
				m_downloadServiceClass = m_activity.getClassLoader().loadClass(downloadServiceClass());
				m_activityClass =  m_activity.getClassLoader().loadClass(activityClass());
				m_downloaderClientStub = DownloaderClientMarshaller.CreateStub(APKExpansionHelper.this, m_downloadServiceClass);
				// Connects the new stub so the service can reach this client.
				start();
			}
			catch (ClassNotFoundException e) { e.printStackTrace(); return; }
			
			for (ExpansionInfo expInfo : m_expansions) {				
				// A version of 0 leaves fileName empty, and expansionFilesDelivered then skips
				// that slot.
				expInfo.version = expansionFileVersion(expInfo.patch);
				if (expInfo.version == 0) {
					LOG.debug("Skip expansion file {}", expInfo.patch ? "patch" : "main");
				} else {
					// getExpansionAPKFileName takes true for the main file, hence the negated
					// patch flag.
					String expansionName = Helpers.getExpansionAPKFileName(m_activity, !expInfo.patch, expInfo.version);
					expInfo.fileName = Helpers.generateSaveFileName(m_activity, expansionName);					
					LOG.debug("Expansion file: "+expInfo.fileName);
				}
			}
			
			if (expansionFilesDelivered(ValidationSize)) {
				ready();
			} else {
	        	// Runtime permissions exist from API 23 on, so storage access must be granted
	        	// before downloading; older releases download straight away.
	        	if (Build.VERSION.SDK_INT >= 23) {
	        		LOG.debug("Try to check permissions");
	        		m_permissionHelper = new PermissionsHelper(m_activity, APKExpansionHelper.this);
	        		// The result decides the next step. Native code may be asked to show an
	        		// explanation, or the system dialog may be awaited, with its answer arriving
	        		// in onPermissionGranted or onPermissionDenied. A refused request stops the
	        		// process, and any other value starts the download at once.
	        		int rv = m_permissionHelper.requestPermissionWithRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        		switch (rv)
	        		{
	        		case PermissionsHelper.PERMISSION_NEED_EXPLANATION:
	        			showExplanation();
	        			break;
	        		case PermissionsHelper.PERMISSIONS_REQUEST:
	        			break;
	        		case PermissionsHelper.PERMISSION_INVALID:
	        			downloadStopped(STATE_NO_PERMISSIONS);
	        			break;
	        		default: 
	        			downloadExpansion();
	        		}
	        	}
	        	else
	        	{
	        		downloadExpansion();
	        	}
			}
		}});		
	}
	
	public void start()
	{
		if (m_activity == null) return;
		// The stub is null until setup's UI task has run, so an earlier call has no effect.
		if (m_downloaderClientStub != null) m_downloaderClientStub.connect(m_activity);
	}

	public void stop()
	{
		if (m_activity == null) return;	
		try {
			// Any failure while disconnecting is swallowed, so teardown continues.
			if (m_downloaderClientStub != null) m_downloaderClientStub.disconnect(m_activity);
		} catch (Exception e) {}
	}
	
	/* private */	
    private boolean expansionFilesDelivered(int validationSize)
    {
        // Each expected file that exists is validated by native code, and a file that fails
        // validation is deleted from disk.
        for (ExpansionInfo expInfo : m_expansions) {
        	if (expInfo.version != 0) {
	        	File fileForNewFile = new File(expInfo.fileName);
	            if (fileForNewFile.exists()) {
	            	expInfo.ready = validateExpansionFile(expInfo.fileName, expInfo.patch, validationSize);
	            	if (!expInfo.ready) {
	            		LOG.error("Expansion file '{}' is invalid!", expInfo.fileName);
	            		fileForNewFile.delete();
	            	}
	            }
        	}
        }
        
        // The main file must be ready, while the patch counts only when a patch version is
        // declared. Example: a valid main with patch version 0 gives true, but a valid main with
        // patch version 2 and no patch file gives false. A main version of 0 always gives false,
        // since its ready flag is then never set.
        boolean rc = m_expansions[0].ready;
        if (m_expansions[1].version > 0) rc = rc & m_expansions[1].ready;
        return rc;
    }
    
	@Override public void onServiceConnected(Messenger m)
	{
        // Registering the stub's messenger with the proxy lets the service send progress and state
        // changes back to this object.
        m_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        m_remoteService.onClientUpdated(m_downloaderClientStub.getMessenger());
	}
	
	@Override public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Only the overall total and overall progress are forwarded to native code.
		downloadProgress(progress.mOverallTotal, progress.mOverallProgress);
	}
	
	@Override public void onDownloadStateChanged(int newState)
	{
		// states reported by the downloader service
        switch (newState) {
			case STATE_COMPLETED: {
				 // A finished download is checked at the CRC level. If the check fails, the
				 // failing files have already been deleted, the notification is cancelled and
				 // native code receives the fixed code 31.
				 if (expansionFilesDelivered(ValidationCRC)) ready();
				 else
				 {
					NotificationManager nm = (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		            if (nm != null) nm.cancel(NOTIFICATION_ID);
					downloadStopped(31);	
				 }
				 break;
			}

			// Pauses and failures are passed to native code, using the downloader's own state
			// value as the code.
			case STATE_PAUSED_BY_REQUEST:
			case STATE_PAUSED_ROAMING:
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
				downloadStopped(newState);
				break;
			// Downloading over mobile data needs the user's choice, so a dialog is shown instead
			// of stopping.
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				showActionDialog();
				break;
			case STATE_FAILED_UNLICENSED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
				downloadStopped(newState);
				break;
			// Other states are ignored.
			default:
				break;
        }        
	}
	
	private void showActionDialog()
	{
		// Item order matters: onClick maps position 0 to Wi-Fi settings, 1 to continue and 2 to
		// close.
		String[] items = new String[]{ m_activity.getResources().getString(R.string.wifi_settings),
			m_activity.getResources().getString(R.string.button_continue),
			m_activity.getResources().getString(R.string.button_close)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setTitle(m_activity.getResources().getText(R.string.wifi_disabled));
		builder.setItems(items, new DialogInterface.OnClickListener() {	
			@Override public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					m_activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				} else
				if (which == 1) {					
					ConnectivityManager cm = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Cellular download is allowed only when Wi-Fi is not connected; the download
					// is asked to continue either way.
					if (cm != null && !cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					{
						m_remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					}
					m_remoteService.requestContinueDownload();
				}
				dialog.dismiss();				
			}
		});
		
		// The back key does not dismiss the dialog, so one of the three items must be chosen.
		builder.setCancelable(false);
		builder.show();
	}
}
