/*
 * A true answer skips only the later handlers; the result registry and the engine still get the
 * result.
 */
package com.brararia.sige;

import android.content.Intent;

/**
 * Tried in order by CommonActivity.onActivityResult; answering true stops the loop.
 */
public interface ActivityResultHandler {
	boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData);
}
