// Stand-in for the game's native engine: takes APKExpansionHelper's native callbacks and answers
// its questions: the game's own classes, the versions that a run or test sets in Engine, and the
// file's validity read from the file itself. See README.
package enginestub;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brararia.astworeloaded.DownloaderService;
import com.brararia.astworeloaded.GameActivity;
import com.brararia.sige.APKExpansionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(APKExpansionHelper.class)
public class ShadowAPKExpansionHelper {
    /** The smallest zip file: its end-of-central-directory record alone. */
    private static final int MIN_ZIP_SIZE = 22;

    @Implementation
    protected static void downloadProgress(long total, long progress) {
        Engine.call("downloadProgress", total, progress);
    }

    @Implementation
    protected static void downloadStarted() {
        Engine.call("downloadStarted");
    }

    @Implementation
    protected static void downloadStopped(int statusCode) {
        Engine.call("downloadStopped", statusCode);
    }

    @Implementation
    protected static void resourceReady(ZipResourceFile expFile) {
        Engine.call("resourceReady", expFile);
    }

    @Implementation
    protected static void showExplanation() {
        Engine.call("showExplanation");
    }

    @Implementation
    protected static String downloadServiceClass() {
        return DownloaderService.class.getName();
    }

    @Implementation
    protected static String activityClass() {
        return GameActivity.class.getName();
    }

    @Implementation
    protected static int expansionFileVersion(boolean isPatch) {
        return isPatch ? Engine.patchVersion : Engine.mainVersion;
    }

    /** Level 1: the file is large enough to be a zip; level 10: every entry matches its CRC. */
    @Implementation
    protected static boolean validateExpansionFile(String fileName, boolean isPatch, int validationSize) {
        Engine.call("validateExpansionFile", fileName, isPatch, validationSize);
        if (validationSize < 10) {
            return new File(fileName).length() >= MIN_ZIP_SIZE;
        }
        try (ZipFile zip = new ZipFile(fileName)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry)) {
                    for (int n; (n = in.read(buffer)) > 0;) {
                        crc.update(buffer, 0, n);
                    }
                }
                if (crc.getValue() != entry.getCrc()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
