/*
 * Stand-in (stubs/) for the GameHelper of Google's game samples library: it owns a GoogleApiClient
 * for Games and/or Plus, signs in on start or on request, and tries the sign-in resolution once
 * per user-started attempt (request code RC_RESOLVE).
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int RC_RESOLVE = 9001;
	private static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;
	private final int mRequestedClients;
	private GameHelperListener mListener;
	private GoogleApiClient mClient;
	private boolean mDebugLog;
	private boolean mConnectOnStart = true;
	/** The user asked to sign in and has not signed out since. */
	private boolean mUserSignedIn;
	/** The current attempt was started by the user, so a resolution may be tried. */
	private boolean mUserInitiated;
	/** A resolution was already started in the current attempt. */
	private boolean mResolutionTried;

	public GameHelper(Activity activity, int requestedClients) {
		mActivity = activity;
		mRequestedClients = requestedClients;
	}

	public void setup(GameHelperListener listener) {
		if (mClient != null) {
			throw new IllegalStateException("GameHelper: setup called twice");
		}
		mListener = listener;
		GoogleApiClient.Builder b = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		if ((mRequestedClients & CLIENT_PLUS) != 0) {
			b.addApi(Plus.API);
		}
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			b.addApi(Games.API);
		}
		mClient = b.build();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient != null && mClient.isConnected();
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if ((mConnectOnStart || mUserSignedIn) && !mClient.isConnected()) {
			mClient.connect();
		}
	}

	public void onStop() {
		mClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		if (mClient.isConnected()) {
			notifySucceeded();
			return;
		}
		mUserSignedIn = true;
		mUserInitiated = true;
		mResolutionTried = false;
		mClient.connect();
	}

	public void signOut() {
		mUserSignedIn = false;
		mConnectOnStart = false;
		mUserInitiated = false;
		mClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		log("onActivityResult: resolution answered " + responseCode);
		if (responseCode == Activity.RESULT_OK) {
			mClient.connect();
		} else {
			mUserInitiated = false;
			notifyFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mUserInitiated = false;
		notifySucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		log("onConnectionFailed: " + result);
		if (mUserInitiated && !mResolutionTried && result.hasResolution()) {
			mResolutionTried = true;
			try {
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				log("onConnectionFailed: could not start resolution: " + e);
			}
		}
		mUserInitiated = false;
		notifyFailed();
	}

	private void notifySucceeded() {
		if (mListener != null) {
			mListener.onSignInSucceeded();
		}
	}

	private void notifyFailed() {
		if (mListener != null) {
			mListener.onSignInFailed();
		}
	}

	private void log(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
