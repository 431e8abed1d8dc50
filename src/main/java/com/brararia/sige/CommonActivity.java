/*
 * Base NativeActivity that adds an AndroidX lifecycle, an activity-result registry and listener
 * hooks for helper objects. Each lifecycle callback updates lifecycleRegistry and then notifies
 * the registered ActivityListener objects under m_locker. onActivityResult passes each result to
 * the ActivityResultHandler objects, then to the registry, then to native code. Launchers made by
 * registerForActivityResult start their requests through the custom registry. The registry sends
 * permission requests, intent-sender requests and plain activity starts to the matching platform
 * calls. The window keeps the screen on and stays in sticky immersive full screen.
 */
package com.brararia.sige;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.IntentSenderRequest;
import androidx.core.app.ActivityOptionsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonActivity
	extends NativeActivity
	implements LifecycleOwner
{
	static final String FRAGMENTS_TAG = "android:support:fragments";
	private static final Logger LOG = LoggerFactory.getLogger(CommonActivity.class);

	/**
	 * Guarded by m_locker and never holds duplicates, since the add methods reject entries already
	 * present.
	 */
	private final ArrayList<ActivityListener> m_listeners = new ArrayList<>();
	private final boolean createCallBackCalled = false;
	private final ArrayList<ActivityResultHandler> m_resultHandlers = new ArrayList<>();

	private final Object m_locker = new Object();
	/**
	 * Source of unique registry keys, e.g. activity_rq#0, then activity_rq#1.
	 */
	private final AtomicInteger mNextLocalRequestCode = new AtomicInteger();
	/**
	 * NativeActivity is not a LifecycleOwner, so the lifecycle callbacks below set these states by
	 * hand for AndroidX result APIs.
	 */
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
	/**
	 * Turns a launcher's launch() into a platform call under the request code the registry
	 * assigned. Permission results come back through onRequestPermissionsResult, and all other
	 * results through onActivityResult.
	 */
	private final ActivityResultRegistry activityResultsRegistry = new ActivityResultRegistry() {
		@Override
		public <I, O> void onLaunch(final int requestCode, ActivityResultContract<I, O> contract,
		                            I input, ActivityOptionsCompat options) {
			// Immediate result path
			final ActivityResultContract.SynchronousResult<O> synchronousResult =
				contract.getSynchronousResult(CommonActivity.this, input);
			// Contracts that can answer without starting anything still deliver their result later
			// on the main thread, as the other paths do.
			if (synchronousResult != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dispatchResult(requestCode, synchronousResult.getValue());
					}
				});
				return;
			}

			// Start activity path
			Intent intent = contract.createIntent(CommonActivity.this, input);

			Bundle optionsBundle = null;
			// If there are any extras, we should defensively set the classLoader
			if (intent.getExtras() != null
				&& intent.getExtras().getClassLoader() == null) {
				intent.setExtrasClassLoader(CommonActivity.this.getClassLoader());
			}

			// The launch options travel as an intent extra. They are removed from the intent and
			// passed as real options instead.
			if (intent.hasExtra(ActivityResultContracts.StartActivityForResult.EXTRA_ACTIVITY_OPTIONS_BUNDLE)) {
				optionsBundle =
					intent.getBundleExtra(ActivityResultContracts.StartActivityForResult.EXTRA_ACTIVITY_OPTIONS_BUNDLE);
				intent.removeExtra(ActivityResultContracts.StartActivityForResult.EXTRA_ACTIVITY_OPTIONS_BUNDLE);
			}

			if (ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(
				intent.getAction())) {
				// requestPermissions path
				String[] permissions =
					intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS);
				// A missing permission list becomes an empty array, so the request call still gets
				// an array.
				if (permissions == null) {
					permissions = new String[0];
				}
				androidx.core.app.ActivityCompat.requestPermissions(CommonActivity.this, permissions, requestCode);
			} else if (ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST.equals(
				intent.getAction())) {
				IntentSenderRequest request =
					intent.getParcelableExtra(ActivityResultContracts.StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST);
				try {
					// startIntentSenderForResult path
					androidx.core.app.ActivityCompat.startIntentSenderForResult(CommonActivity.this,
						request.getIntentSender(), requestCode, request.getFillInIntent(),
						request.getFlagsMask(), request.getFlagsValues(), /*extraFlags=*/0, optionsBundle);
				} catch (IntentSender.SendIntentException e) {
					// A failed send is reported as a cancelled result that carries the exception,
					// posted to the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							dispatchResult(requestCode, RESULT_CANCELED,
								new Intent().setAction(ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
									.putExtra(ActivityResultContracts.StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION, e));
						}
					});

				}
			} else {
				// startActivityForResult path
				androidx.core.app.ActivityCompat.startActivityForResult(CommonActivity.this, intent, requestCode, optionsBundle);
			}
		}
	};

	private static native void nativeOnActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData);

	public boolean addActivityListener(ActivityListener aListener) {
		synchronized (m_locker) {
			if (m_listeners.contains(aListener))
				return false;

			m_listeners.add(aListener);
			return true;
		}
	}

	public boolean addResultHandler(ActivityResultHandler aHandler) {
		synchronized (m_locker) {
			if (m_resultHandlers.contains(aHandler))
				return false;

			m_resultHandlers.add(aHandler);
			return true;
		}
	}

	/**
	 * finish() is posted to the UI thread, so this can be called from any thread.
	 */
	public void forceFinish() {
		runOnUiThread(new Runnable () {
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Handlers are tried in order and the first that returns true stops the loop; the registry gets
	 * the results of its own request codes, and native code gets every result.
	 */
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		synchronized (m_locker) {
			for (ActivityResultHandler handler: m_resultHandlers) {
				if (handler.handleActivityResult(aRequestCode, aResultCode, aData))
					break;
			}
		}
		activityResultsRegistry.dispatchResult(aRequestCode, aResultCode, aData);
		super.onActivityResult(aRequestCode, aResultCode, aData);
		 nativeOnActivityResult (this, aRequestCode, aResultCode, aData);
	}

	@Override
	public void onBackPressed() {
		// The first listener that returns true consumes the back press, and the default handling
		// is skipped.
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				if (listener.onBackPressed())
					return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		// The state moves up only after super.onCreate, super.onStart and super.onResume, and
		// moves down before super.onPause and super.onStop. Observers therefore see the activity
		// as active only between those calls.
		lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
		super.onCreate(aSavedInstanceState);
		lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A null background means the window itself draws nothing behind the content.
		getWindow().setBackgroundDrawable(null);

        //Remove System UI
		setImmersiveSticky();
		// Showing the system bars turns off the hidden state, so the flags are reapplied on every
		// visibility change.
		getWindow().getDecorView()
			.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					setImmersiveSticky();
				}
			});
    }

	public void onDestroy() {
		lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				listener.onDestroy();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
		super.onPause();
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				listener.onPause();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		// Permission results go to PermissionsHelper, not to the registry or the result handlers.
		PermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Focus events cause UI to show so reapply immersive mode
		setImmersiveSticky();

		lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				listener.onResume();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				listener.onStart();
			}
		}
	}

	@Override
	protected void onStop() {
		lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
		super.onStop();
		synchronized (m_locker) {
			for (ActivityListener listener: m_listeners) {
				listener.onStop();
			}
		}
	}

	/**
	 * Any failure, such as no app that handles the URL, is logged and swallowed.
	 */
	public void openUrl(String aUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(aUrl));
			startActivity(intent);
		} catch (Exception e){
			LOG.error("openUrl FAILED: {}", aUrl);
		}
	}

	/**
	 * Sends the user to the home screen without finishing this activity.
	 */
	public void quit() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	/**
	 * Each call registers under a new key. Because the registry is tied to this activity's
	 * lifecycle, registration must happen before the lifecycle reaches STARTED.
	 */
	public final <I, O> androidx.activity.result.ActivityResultLauncher<I> registerForActivityResult(
		ActivityResultContract<I, O> contract,
		ActivityResultRegistry registry,
		androidx.activity.result.ActivityResultCallback<O> callback) {
		return registry.register("activity_rq#" + mNextLocalRequestCode.getAndIncrement(), this, contract, callback);
	}

	public final <I, O> androidx.activity.result.ActivityResultLauncher<I> registerForActivityResult(
		ActivityResultContract<I, O> contract,
		androidx.activity.result.ActivityResultCallback<O> callback) {
		return registerForActivityResult(contract, activityResultsRegistry, callback);
	}

	/**
	 * Removes the single matching entry; there are no others, because duplicates are rejected on
	 * add.
	 */
	public boolean removeActivityListener(ActivityListener aListener) {
		synchronized (m_locker) {
			if (!m_listeners.contains(aListener))
				return false;

			m_listeners.remove(aListener);
			return true;
		}
	}

	public boolean removeResultHandler(ActivityResultHandler aHandler) {
		synchronized (m_locker) {
			if (!m_resultHandlers.contains(aHandler))
				return false;

			m_resultHandlers.remove(aHandler);
			return true;
		}
	}

	/**
	 * Hides the status and navigation bars and lays content out beneath them. The sticky flag lets
	 * bars that were swiped in hide again on their own.
	 */
	void setImmersiveSticky() {
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Falls back to "Unknown" here, and to 0 in getVersionCode, if the package cannot be found.
	 */
	public String getVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			return "Unknown";
		}
	}

	public int getVersionCode() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			return 0;
		}
	}

}
