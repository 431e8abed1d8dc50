/*
 * Binds the expansion downloader service to this app's alarm receiver class.
 */
package com.brararia.astworeloaded;

import com.brararia.sige.CommonDownloaderService;

public class DownloaderService extends CommonDownloaderService {
	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}	
}
