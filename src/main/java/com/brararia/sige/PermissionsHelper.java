/*
 * Requests Android runtime permissions for a fixed list of external-storage permissions and passes
 * each answer to one listener. Each list index i is sent as request code 10333 + i, so the static
 * onRequestPermissionsResult can map a code back to its permission; the activity must forward its
 * results to it. Constructing a helper sets the shared static listener and turns that callback on;
 * results that arrive before any construction are ignored.
 */
package com.brararia.sige;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionsHelper.class);

    /**
     * Return codes of the request methods; PERMISSIONS_REQUEST works out to 2 and
     * PERMISSION_INVALID to 3.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_NEED_EXPLANATION = 1;
    public static final int PERMISSIONS_REQUEST = PERMISSION_NEED_EXPLANATION + 1;
    public static final int PERMISSION_INVALID = PERMISSIONS_REQUEST + 1;

    /**
     * Order matters: a permission's index fixes its request code, so WRITE_EXTERNAL_STORAGE at
     * index 1 uses 10334.
     */
    private static String[] s_permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final int PERMISSIONS_REQUEST_START = 10333;
    private static boolean s_active = false;
    private static IListener s_listener = null;

    private static String TAG = "PermissionHelper";
    public interface IListener {
        void onPermissionGranted(String aPermission);
        void onPermissionDenied(String aPermission);
    }

    private Activity m_activity;

    /**
     * The listener is stored statically, so a later helper replaces an earlier one's listener for
     * every callback.
     */
    public PermissionsHelper(Activity aActivity, IListener aListener) {
        m_activity = aActivity;
        s_active = true;
        s_listener = aListener;
    }

    public static void onRequestPermissionsResult(int aRequestCode, String[] aPermission, int[] aGrantResults) {
        if (!s_active) {
            return;
        }

        LOG.debug("onRequestPermissionsResult {}", aRequestCode);
        // Codes outside 10333 to 10333 + length - 1 belong to other requests and are skipped
        // without calling the listener.
        int index = aRequestCode - PERMISSIONS_REQUEST_START;
        if (index >= 0 && index < s_permissions.length) {
            // Only the first result is read, and an empty array counts as denied.
            if ((aGrantResults.length > 0) && (aGrantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                LOG.debug("onRequestPermissionsResult - granted");
                s_listener.onPermissionGranted(s_permissions[index]);
            } else {
                LOG.debug("onRequestPermissionsResult - denied");
                s_listener.onPermissionDenied(s_permissions[index]);
            }
        }
    }

    public int requestPermission(String aPermission) {

        for (int i = 0; i < s_permissions.length; i++) {
            if (s_permissions[i].equals(aPermission)) {
                ActivityCompat.requestPermissions(m_activity, new String[]{aPermission}, PERMISSIONS_REQUEST_START + i);
                // This returns at once; the user's answer arrives later through
                // onRequestPermissionsResult.
                return PERMISSIONS_REQUEST;
            }
        }
        return PERMISSION_INVALID;
    }

    public int requestPermissionWithRationale(String aPermission) {
        LOG.debug("requestPermission");

        if (androidx.core.content.ContextCompat.checkSelfPermission(m_activity, aPermission) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, nothing is requested: the caller gets
            // PERMISSION_NEED_EXPLANATION and can call requestPermission itself afterwards.
            if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, aPermission)) {
                LOG.debug("PERMISSION_NEED_EXPLANATION");
                return PERMISSION_NEED_EXPLANATION;
            }

            return requestPermission(aPermission);
        } else {
            return PERMISSION_GRANTED;
        }
    }

}
