/*
 * Stand-in (stubs/) for Google Play services' PendingResult. The stand-in computes the result when
 * the call is made: await() returns it at once, and a callback gets it on the main looper, as on a
 * device. Timeouts are accepted and never reached.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}

	public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
		setResultCallback(callback);
	}
}
