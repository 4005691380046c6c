package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a listener on the UI thread and makes the caller wait until it has run, or until
 * maxWaitTimeMillis has passed; 0 waits until it has run. Called on the UI thread itself, it runs
 * at once.
 */
public class BlockingOnUIRunnable {
	private static final String LOG_TAG = "bijunityplugin";
	private final Activity mActivity;
	private final BlockingOnUIRunnableListener mListener;

	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void startOnUiAndWait(long maxWaitTimeMillis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mListener.onRunOnUIThread(mActivity);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					mListener.onRunOnUIThread(mActivity);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (maxWaitTimeMillis > 0) {
				done.await(maxWaitTimeMillis, TimeUnit.MILLISECONDS);
			} else {
				done.await();
			}
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "BlockingOnUIRunnable interrupted.", e);
		}
	}
}
