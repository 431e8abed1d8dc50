/*
 * Shows an alert dialog or a toast for native code, posting each UI operation to the activity's UI
 * thread. show() builds a cancelable dialog with one dismiss button. Every cancel, whether from
 * the button, the back key or close(), goes through the cancel listener to alertDismissed. That
 * clears the stored dialog and notifies native code.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class AlertHelper {

	/**
	 * Most recently shown dialog, or null after it has been cancelled.
	 */
	private AlertDialog m_dialog = null;
	private Activity m_activity;

	public AlertHelper(Activity aActivity) {
		m_activity = aActivity;
	}

	private static native void dismissed();

	public void alertDismissed() {
		m_dialog = null;
		dismissed();
	}

	public void close() {
		m_activity.runOnUiThread(new Runnable() {

			public void run() {
				if (m_dialog != null) {
					m_dialog.cancel();
					m_dialog = null;
				}
			}
		});
	}

	public void show(final String aTitle, final String aText) {
		m_activity.runOnUiThread(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setTitle(aTitle);
				builder.setMessage(aText);
				builder.setCancelable(true);
				builder.setPositiveButton(m_activity.getResources().getText(R.string.sg_dismiss), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel rather than dismiss, so the cancel listener below fires
								// and native code is told.
								dialog.cancel();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						alertDismissed();
					}
				});
				m_dialog = builder.show();
			}
		});
	}

	public void toast(final String aText) {
		m_activity.runOnUiThread(new Runnable() {

			public void run() {
				Toast toast = Toast.makeText(m_activity, aText, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
