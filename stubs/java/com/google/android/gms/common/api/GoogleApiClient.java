/*
 * Stand-in (stubs/) for Google Play services' GoogleApiClient. connect() answers on the main
 * looper from PlayServicesStandIn: a failure with the availability code when Play services is not
 * available, connected when an account is signed in, else SIGN_IN_REQUIRED (which has a
 * resolution: the sign-in screen, see ConnectionResult).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			if (mApis.isEmpty()) {
				throw new IllegalStateException("must call addApi() to add at least one API");
			}
			return new GoogleApiClient(this);
		}
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mListeners;
	private volatile boolean mConnected;
	private volatile boolean mConnecting;

	private GoogleApiClient(Builder b) {
		mCallbacks = new CopyOnWriteArrayList<ConnectionCallbacks>(b.mCallbacks);
		mListeners = new CopyOnWriteArrayList<OnConnectionFailedListener>(b.mListeners);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					return; // disconnected meanwhile
				}
				mConnecting = false;
				int availability = PlayServicesStandIn.availability;
				if (availability != ConnectionResult.SUCCESS) {
					fail(new ConnectionResult(availability, null));
				} else if (PlayServicesStandIn.account != null) {
					mConnected = true;
					for (ConnectionCallbacks cb : mCallbacks) {
						cb.onConnected(null);
					}
				} else {
					// The library reports SIGN_IN_REQUIRED with a resolution intent; here it is
					// null, and hasResolution is true from the code alone.
					fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
				}
			}
		});
	}

	private void fail(ConnectionResult result) {
		mConnected = false;
		for (OnConnectionFailedListener l : mListeners) {
			l.onConnectionFailed(result);
		}
	}

	public void disconnect() {
		mConnected = false;
		mConnecting = false;
	}

	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
		return mCallbacks.contains(callbacks);
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		// A callback added while connected is not called here; the library calls its onConnected
		// at once.
		if (!mCallbacks.contains(callbacks)) {
			mCallbacks.add(callbacks);
		}
	}

	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
		return mListeners.contains(listener);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/** Used by the stand-in APIs: a call that needs a connection on a client without one throws. */
	public void checkConnected() {
		if (!mConnected) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
