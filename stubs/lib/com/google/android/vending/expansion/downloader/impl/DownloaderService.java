// Stand-in for the APK expansion downloader library's service (not served). It asks the licence
// server before it downloads; the licence server's stand-in always refuses, so every download ends
// in STATE_FAILED_UNLICENSED, which the service reports to its client. See README.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Unlike the library's service, it extends Service directly and needs no public key or salt from
 * subclasses, only the alarm receiver's name.
 */
public abstract class DownloaderService extends Service {
    private int m_state = 0;
    private Messenger m_client = null;

    private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    m_client = msg.replyTo;
                    if (m_state != 0) {
                        report(m_state);
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // The library stores these flags in its download database; here they go to
                    // private preferences that nothing reads back.
                    getSharedPreferences("downloader", Context.MODE_PRIVATE).edit().putInt("flags", msg.arg1).commit();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    download();
                    break;
                default:
                    break;
            }
        }
    });

    /** The receiver of the alarm that restarts this service. */
    public abstract String getAlarmReceiverClassName();

    @Override public IBinder onBind(Intent intent) {
        return m_messenger.getBinder();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        download();
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it always refuses. */
    private static boolean licenceServerAllows(Context context) {
        return false;
    }

    private void download() {
        if (!licenceServerAllows(this)) {
            report(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    private void report(int state) {
        m_state = state;
        if (m_client == null) {
            return;
        }
        try {
            m_client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            m_client = null;
        }
    }
}
