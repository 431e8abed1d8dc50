// Stand-in for the APK expansion downloader library (not served): starts the download service and
// links a client to it, handing the service's states and progress to the client. See README.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * This stand-in's service never finishes the files (its licence check always refuses), so a
     * download is always required and the service is always started.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.startService(new Intent(notificationClient).setClass(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        // The PendingIntent is dropped, where the library hands it to the service for its
        // notification.
        return startDownloadServiceIfRequired(context, new Intent(), serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private boolean m_bound = false;

            private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message msg) {
                    // State comes in arg1 and progress in obj, where the library packs both in the
                    // message's Bundle.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });

            private final ServiceConnection m_connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName className, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override public void onServiceDisconnected(ComponentName className) {
                }
            };

            @Override public Messenger getMessenger() {
                return m_messenger;
            }

            @Override public void connect(Context c) {
                // The bind intent carries no messenger, where the library puts the client's
                // messenger in it.
                m_bound = c.bindService(new Intent(c, downloaderService), m_connection, Context.BIND_AUTO_CREATE);
            }

            @Override public void disconnect(Context c) {
                if (m_bound) {
                    c.unbindService(m_connection);
                    m_bound = false;
                }
            }
        };
    }
}
