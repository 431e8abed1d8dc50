// Stand-in for the APK expansion downloader library (not served): the client's end of the link to
// the download service. See README.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
