/*
 * Runs a Google sign-in for native code through a fragment with no UI and reports the status code,
 * server auth code, email and ID token to nativeOnAuthResult. makeRequest stores a TokenRequest in
 * the static pendingTokenRequest under the lock and adds the fragment on first use.
 * processRequest, called from onAttach, onResume or makeRequest, builds a GoogleApiClient from
 * that request and launches the sign-in intent. onActivityResult takes the pending request and
 * fills its TokenPendingResult, and the result callback registered in processRequest forwards it
 * to native code. Only one request may be pending at a time.
 */
package com.brararia.sige.google;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHelperFragment extends Fragment {
	private static final Logger LOG =  LoggerFactory.getLogger(AuthHelperFragment.class);
	/**
	 * Tag used to find an already added fragment, so repeated requests reuse one instance.
	 */
	private static final String FRAGMENT_TAG = "gpg.AuthTokenSupport";
	/**
	 * Request code that identifies the sign-in intent's result in onActivityResult.
	 */
	private static final int RC_ACCT = 9002;
	/**
	 * Guards pendingTokenRequest, which is read and cleared both by the static entry points and by
	 * the fragment's callbacks.
	 */
	private static final Object lock = new Object();
	/**
	 * The instance that signOut resets; set in onAttach, and in onResume when still null.
	 */
	private static AuthHelperFragment helperFragment = null;
	private static TokenRequest pendingTokenRequest = null;
	/**
	 * onAttach sets this to false so the onResume that follows attaching does not run
	 * processRequest a second time; that onResume sets it back to true.
	 */
	private static boolean shouldResume = true;

	/**
	 * Class for configuration and storage of parameters
	 *
	 */
	private static class TokenRequest {
		private String webClientId;
		private boolean doAuthCode;
		private boolean forceRefresh;
		private boolean doEmail;
		private boolean doIdToken;
		private boolean hidePopups;
		private String accountName;
		private String[] scopes;
		/**
		 * Holds the outcome: the setters below fill it and the getters read it back.
		 */
		private TokenPendingResult pendingResponse = new TokenPendingResult();

		public TokenRequest(String webid, boolean authcode, boolean forceRefresh, boolean doEmail, boolean doIdToken,
				boolean hidePopups, String accountName, String[] scopes) {
			this.webClientId = webid;
			this.doAuthCode = authcode;
			this.forceRefresh = forceRefresh;
			this.doEmail = doEmail;
			this.doIdToken = doIdToken;
			this.hidePopups = hidePopups;
			this.accountName = accountName;
			// The scopes are copied, so later changes to the caller's array do not affect the
			// request. An empty array is stored as null, which buildClient treats as no extra
			// scopes.
			if (scopes != null && scopes.length > 0) {
				this.scopes = new String[scopes.length];
				System.arraycopy(scopes, 0, this.scopes, 0, scopes.length);
			} else {
				this.scopes = null;
			}
		}

		public PendingResult<TokenResult> getPendingResponse() {
			return pendingResponse;
		}

		public void setResult(int result) { pendingResponse.setStatus(result); }
		public void setEmail(String email) { pendingResponse.setEmail(email); }
		public void cancel() { pendingResponse.cancel(); }
		public void setAuthCode(String authCode) { pendingResponse.setAuthCode(authCode); }
		public void setIdToken(String idToken) { pendingResponse.setIdToken(idToken); }
		public String getEmail() { return pendingResponse.result.getEmail(); }
		public String getIdToken() { return pendingResponse.result.getIdToken(); }
		public String getAuthCode() { return pendingResponse.result.getAuthCode(); }

		@Override public String toString() {
			// Gives the hash code in hex followed by the auth code, email and ID token flags, for
			// example "1a2b3c (a:true e:false i:false)".
			return Integer.toHexString(hashCode()) + " (a:" + doAuthCode + " e:" + doEmail + " i:" + doIdToken + ")";
		}

		public String getWebClientId() {
			// Null becomes an empty string, so callers can test isEmpty without a null check.
			return webClientId == null ? "" : webClientId;
		}

		public boolean getForceRefresh() {
			return forceRefresh;
		}

		public boolean isValid() {
			// An auth code or an ID token needs a web client ID, while email and scopes alone do
			// not. Example: a null ID with only doEmail set is valid, but a null ID with doIdToken
			// set is rejected.
			if (webClientId == null || webClientId.isEmpty()) {
				if (doAuthCode) {
					LOG.error("Invalid configuration, auth code requires web client id");
					return false;
				}
				if (doIdToken) {
					LOG.error("Invalid configuration, id token requires web client id");
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Built anew for each request in buildClient; reset, onStart and onStop act on it only when it
	 * is set.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Returns true once the request is stored as pending. Returns false if the fragment cannot be
	 * added, the request is invalid or another request is already pending. The fragment is added
	 * before the validity check.
	 */
	public static boolean makeRequest(final Activity activity, final String webid, final boolean authcode,
			final boolean forceRefresh, final boolean doEmail, final boolean doIdToken, final boolean hidePopups,
			final String accountName, final String[] scopes) {

		TokenRequest config = new TokenRequest(webid, authcode, forceRefresh, doEmail, doIdToken, hidePopups,
			accountName, scopes);

		AuthHelperFragment fragment = (AuthHelperFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		boolean isNew = false;

		if (fragment == null) {
			try {
				fragment = new AuthHelperFragment();
				FragmentTransaction fragTranx = activity.getFragmentManager().beginTransaction();
				fragTranx.add(fragment, FRAGMENT_TAG);
				// commit only schedules the add, so onAttach, which calls processRequest, runs
				// after the request has been stored below.
				fragTranx.commit();
				isNew = true;
			} catch (Throwable e) {
				LOG.error("Cannot launch token fragment: {}", e.getMessage(), e);
				return false;
			}
		}

		if (config.isValid()) {
			synchronized (lock) {
				// A second request made while one is pending is refused, not queued.
				if (pendingTokenRequest != null) {
					LOG.warn("There is already a pending auth request!");
					return false;
				}
				pendingTokenRequest = config;
			}
			// A new fragment starts the request from onAttach, so the request is run directly only
			// on an existing fragment.
			if (!isNew) fragment.processRequest();

			return true;
		}
		LOG.error("The request is not valid.");
		return false;
	}

	/**
	 * Drops any pending request without delivering a result for it, then signs out and disconnects
	 * the client of the remembered fragment.
	 */
	public static void signOut() {
		synchronized (lock) {
			pendingTokenRequest = null;
		}
		// Only the last attached instance is reset.
		if (helperFragment != null) helperFragment.reset();
	}

	private void reset() {
		if (mGoogleApiClient != null) {
			// The sign-out calls are made only when the Games API is connected; otherwise the
			// client is just disconnected.
			if (mGoogleApiClient.hasConnectedApi(Games.API)) {
				Games.signOut(mGoogleApiClient);
				Auth.GoogleSignInApi.signOut(mGoogleApiClient);
			}
			mGoogleApiClient.disconnect();
			mGoogleApiClient = null;
		}
	}

	/**
	 * Reads the pending request without clearing it; it is cleared in onActivityResult or when
	 * buildClient rejects it.
	 */
	private void processRequest() {
		LOG.debug("processRequest()");

		TokenRequest config;

		synchronized (lock) {
			config = pendingTokenRequest;
		}

		// Happens when onAttach or onResume runs with no request stored.
		if (config == null) {
			LOG.warn("No pending configuration, returning");
			return;
		}

		// The callback is set before the client is built. buildClient may set DEVELOPER_ERROR and
		// clear the pending request when the web client ID is empty.
		config.getPendingResponse().setResultCallback(new ResultCallback<TokenResult>() {
			@Override public void onResult(TokenResult result) {
				LOG.debug("Got token result");
				nativeOnAuthResult(result.getStatusCode(), result.getAuthCode(), result.getEmail(), result.getIdToken());
			}
		});

		buildClient(config);

		// When buildClient rejects a request, it returns without building a new client.
		if (mGoogleApiClient == null) {
			throw new IllegalStateException("client is null!");
		}

		// The account the user picks comes back in onActivityResult under RC_ACCT.
		startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_ACCT);
	}

	private void buildClient(TokenRequest config) {
		// Starts from the games sign-in defaults and adds only what the request asks for.
		GoogleSignInOptions.Builder config_builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

		// A missing web client ID ends the request with DEVELOPER_ERROR and clears it, so
		// makeRequest accepts a new one.
		if (config.doAuthCode) {
			if (config.getWebClientId().isEmpty()) {
				LOG.error("Web client ID is needed for Auth Code");
				config.setResult(GoogleSignInStatusCodes.DEVELOPER_ERROR);
				synchronized (lock) {
					pendingTokenRequest = null;
				}
				return;
			} else {
				// forceRefresh is passed through to requestServerAuthCode.
				config_builder.requestServerAuthCode(config.getWebClientId(), config.getForceRefresh());
			}
		}

		if (config.doEmail) {
			config_builder.requestEmail();
		}

		if (config.doIdToken) {
			if (config.getWebClientId().isEmpty()) {
				LOG.error("Web client ID is needed for ID Token");
				config.setResult(GoogleSignInStatusCodes.DEVELOPER_ERROR);
				synchronized (lock) {
					pendingTokenRequest = null;
				}
				return;
			} else {
				config_builder.requestIdToken(config.getWebClientId());
			}
		}

		// Each scope string becomes an extra Scope on the sign-in options.
		if (config.scopes != null) {
			for (String scope : config.scopes) {
				config_builder.requestScopes(new Scope(scope));
			}
		}

		if (config.accountName != null) {
			config_builder.setAccountName(config.accountName);
		}

		GoogleSignInOptions gso = config_builder.build();

		// The client adds the games-lite scope and the Games API on top of the sign-in options.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
		builder.addScope(Games.SCOPE_GAMES_LITE);
		builder.addApi(Games.API);
		builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

		// Any client left from a previous request is disconnected before it is replaced.
		if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
		mGoogleApiClient = builder.build();

		// Optional sign-in mode lets the connection go ahead without a signed-in account.
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Nothing happens while the fragment has no activity.
		if (getActivity() != null) {

			LOG.debug("onAttach()");

			// The last attached instance becomes the one that signOut resets.
			helperFragment = this;

			// Marks the next onResume as the one right after attaching, which must not run
			// processRequest again.
			shouldResume = false;

			this.processRequest();
		}
	}

	@Override public void onActivityResult(int request, int response, Intent data) {
		if (request == RC_ACCT) {
			LOG.debug("onActivityResult SignIn API. result == {}", response);

			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			
			// A null result ends the pending request and is still reported to native, as
			// SIGN_IN_FAILED with empty strings.
			if (result == null) {
				LOG.warn("GoogleSignInResult result is null, can't return result!");
				synchronized (lock) {
					pendingTokenRequest = null;
				}
				nativeOnAuthResult(GoogleSignInStatusCodes.SIGN_IN_FAILED, "", "", "");
				return;
			}

			int result_status = result.getStatus().getStatusCode();

			LOG.debug("Get auth code = {}", result_status);

			// While sign-in is still in progress, the request stays pending and nothing is
			// reported.
			if (result_status != GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {

				LOG.debug("Get auth code: status message: '{}'", result.getStatus().getStatusMessage());

				TokenRequest config = null;

				// Taking and clearing the request under the lock frees the slot for a new
				// makeRequest before the result is delivered.
				synchronized (lock) {
					config = pendingTokenRequest;
					pendingTokenRequest = null;
				}

				GoogleSignInAccount acct = result.getSignInAccount();

				if (config != null) {
					// Without an account, only the status is set on the result.
					if (acct != null) {
						config.setAuthCode(acct.getServerAuthCode());
						config.setEmail(acct.getEmail());
						config.setIdToken(acct.getIdToken());
					}
					config.setResult(result.getStatus().getStatusCode());
				} else {
					LOG.warn("Pending request is null, can't return result!");
				}
			} else {
				LOG.warn("Sign In progress!!!");
			}
		} else {
			// Other request codes are handled by the superclass.
			super.onActivityResult(request, response, data);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reconnects a client kept from an earlier request when the fragment starts again; onStop
		// disconnects it.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}
	}

	@Override
	public void onStop() {
		try {
			LOG.debug("onStop()");

			super.onStop();
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		} catch (NullPointerException e) {
			LOG.error("NullPointerException onStop");
		}
	}
	
	@Override
	public void onResume() {
		LOG.debug("onResume()");
		super.onResume();
		// The first resume after onAttach is skipped because onAttach already ran processRequest.
		if (!shouldResume) {
			LOG.debug("Skip resume after attach...");
			shouldResume = true;
			return;
		}
		if (helperFragment == null) {
			helperFragment = this;
		}
		LOG.debug("onResume()");
		// A request still pending at resume is started again; with none pending, processRequest
		// only logs and returns.
		this.processRequest();
	}

	/**
	 * Receives the status code and the three strings; for a null sign-in result the strings are
	 * empty.
	 */
	private native static void nativeOnAuthResult(int code, String authcode, String email, String idtoken);
}
