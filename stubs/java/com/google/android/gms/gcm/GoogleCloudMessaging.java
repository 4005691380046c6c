/*
 * Stand-in (stubs/) for Google Cloud Messaging's GoogleCloudMessaging: a registration id is made
 * once per sender and kept in PlayServicesStandIn.registrations.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/** Several senders share one registration, kept under their ids joined with ",". */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		for (String id : senderIds) {
			if (id == null || id.length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
		}
		String key = TextUtils.join(",", senderIds);
		if (PlayServicesStandIn.availability != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		synchronized (PlayServicesStandIn.registrations) {
			String regId = PlayServicesStandIn.registrations.get(key);
			if (regId == null) {
				// Made locally at random, where the library gets the id from the GCM servers;
				// repeated calls with the same key return it until reset.
				regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
				PlayServicesStandIn.registrations.put(key, regId);
			}
			return regId;
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
