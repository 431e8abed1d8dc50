/*
 * Subclasses name only the service class. onReceive passes the broadcast's context and intent,
 * together with that class, to the downloader library. If the app's own package cannot be found,
 * the failure is logged instead of thrown, so the broadcast still ends normally.
 */
package com.brararia.sige;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the downloader's alarm and starts the download service if a download is needed.
 */
public abstract class CommonAlarmReceiver extends BroadcastReceiver {
	private static final Logger LOG = LoggerFactory.getLogger(CommonAlarmReceiver.class);

	public abstract Class<?> downloadServiceClass();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, downloadServiceClass());
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("Cannot find own package", e);
		}
	}
}
