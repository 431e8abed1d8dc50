// Stand-in for the APK expansion downloader library (not served): names the expansion files and
// places them in the app's OBB folder. See README.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(folder, fileName).getPath();
    }
}
