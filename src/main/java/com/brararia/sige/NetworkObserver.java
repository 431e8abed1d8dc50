/*
 * Tracks connectivity and sends a status code to native code. start() reports the current state,
 * then registers for connectivity-change broadcasts, each of which runs refreshStatus() again.
 * stop() unregisters. refreshStatus maps the active network to unavailable, cellular, Wi-Fi or
 * LAN.
 */
package com.brararia.sige;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkObserver extends BroadcastReceiver {
	private final static String TAG = "NetworkObserver";
	private static final int Unavailable = 1;
	private static final int CellularNetwork = 2;
	private static final int WiFiNetwork = 3;
	private static final int LanNetwork = 4;

	private Activity m_activity;

	public NetworkObserver(Activity aActivity) {
		m_activity = aActivity;
	}

	private static native void updateNetworkStatus(int aStatus);

	public void onReceive(Context context, Intent intent) {
        refreshStatus();
	}

	public void refreshStatus() {
		ConnectivityManager connectivityManager = (ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not connected yet, counts as unavailable.
		boolean connected = ((activeNetworkInfo != null) && activeNetworkInfo.isConnected());
		if (!connected) {
			updateNetworkStatus(Unavailable);
		} else {
			// MOBILE, WIFI, ETHERNET
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				updateNetworkStatus(CellularNetwork);
			} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				updateNetworkStatus(WiFiNetwork);
			} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				updateNetworkStatus(LanNetwork);
			}
		}
	}

    /**
     * Reports once before registering, so native code has a status without waiting for a change.
     */
    public void start() {
		refreshStatus();
		m_activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Must follow start(), because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public void stop() {
		m_activity.unregisterReceiver(this);
    }
}
