/*
 * Binds the expansion downloader's alarm receiver to this app's download service.
 */
package com.brararia.astworeloaded;

import com.brararia.sige.CommonAlarmReceiver;

public class AlarmReceiver extends CommonAlarmReceiver {
	@Override
	public Class<?> downloadServiceClass() {
		return DownloaderService.class;
	}
}
