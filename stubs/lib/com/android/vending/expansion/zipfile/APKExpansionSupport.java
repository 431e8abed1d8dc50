// Stand-in for the APK expansion zip library (not served): opens the expansion files that the
// versions name. See README.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.IOException;

public class APKExpansionSupport {
    /** The main file, then the patch over it; a version of 0 is skipped, null when both are. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        ZipResourceFile result = null;
        int[] versions = {mainVersion, patchVersion};
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] == 0) {
                continue;
            }
            String path = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, i == 0, versions[i]));
            // A missing file throws from ZipFile here, where the library skips files that do not
            // exist.
            if (result == null) {
                result = new ZipResourceFile(path);
            } else {
                result.addPatchFile(path);
            }
        }
        return result;
    }
}
