/*
 * Stand-in (stubs/) for Google Play services' AdvertisingIdClient: the id is made once and kept in
 * PlayServicesStandIn.advertisingId; the limit flag is PlayServicesStandIn.limitAdTracking.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.PlayServicesStandIn;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
	private AdvertisingIdClient() {
	}

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			mId = id;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTrackingEnabled;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException,
			GooglePlayServicesRepairableException {
		// Unlike the library, which throws IllegalStateException when called on the main thread,
		// this stub runs on any thread and never throws the repairable exception.
		int availability = PlayServicesStandIn.availability;
		if (availability != ConnectionResult.SUCCESS) {
			throw new GooglePlayServicesNotAvailableException(availability);
		}
		synchronized (PlayServicesStandIn.class) {
			if (PlayServicesStandIn.advertisingId == null) {
				PlayServicesStandIn.advertisingId = UUID.randomUUID().toString();
			}
			return new Info(PlayServicesStandIn.advertisingId, PlayServicesStandIn.limitAdTracking);
		}
	}
}
