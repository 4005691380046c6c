/*
 * Shows a pushed message as an alert dialog the user cannot cancel, over the host activity, and
 * wakes the screen so the dialog can appear above the lock screen. newInstance builds the message
 * from an Intent and also writes it into the fragment arguments, so a fragment re-created through
 * the empty constructor rebuilds it in onCreateDialog. open takes a wake lock of up to 10 seconds
 * and sets window flags, and close releases the wake lock and re-enables the keyguard. close runs
 * from either button and from onDestroy. An empty title or button text falls back to
 * PluginDefaults, and a button whose text is still empty is left out.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.WindowManager;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;

public class AlertDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "AlertDialogActivity";
    private Activity mActivity;
    private GCMMessage mMessage;

	/**
	 * Lock object guarding mWakelock, because open and close both replace or release it inside a
	 * block on this object.
	 */
	private final Object mWakelockSync = new Object();
	private PowerManager.WakeLock mWakelock = null;
	/**
	 * close re-enables the keyguard and clears this field when it is set.
	 */
	private KeyguardManager.KeyguardLock mKeyguardlock = null;

	/**
	 * Used when the framework re-creates the fragment; onCreateDialog then takes the host activity
	 * and the message kept in the arguments.
	 */
	public AlertDialogFragment() {
	}

	/**
	 * Keeps the activity and message for immediate use and stores the message in the arguments so
	 * it can be recovered after a framework re-creation; open runs at once, so the wake lock is
	 * held before the dialog shows.
	 */
	protected AlertDialogFragment(Activity activity, GCMMessage message) {
		mActivity = activity;
		mMessage = message;
		Bundle arguments = new Bundle();
		message.serialize(arguments);
		setArguments(arguments);
		open();
	}

	/**
	 * Can run more than once, from a button and then from onDestroy: each resource is set to null
	 * once released, so a second call finds nothing to do.
	 */
	private void close() {
		// release wake lock
		try {
			synchronized (mWakelockSync) {
				if (null != mWakelock && mWakelock.isHeld()) {
					mWakelock.release();
					mWakelock = null;
				}
			}
		} catch (final Throwable ex) {
			Log.i(LOG_TAG, "Could not free wake lock.", ex);
			mWakelock = null;
		}

		if (mKeyguardlock != null) {
            Log.i(LOG_TAG, "AlertDialogActivity onDestroy 2");
			try {
				mKeyguardlock.reenableKeyguard();
			} catch (final Exception ex) {
			}
			mKeyguardlock = null;
		}
	}

	/**
	 * When the intent has no extras, GCMMessage.deserialize returns an empty message rather than
	 * null, so the dialog still builds with the default title and buttons.
	 */
	public static AlertDialogFragment newInstance(Activity activity, Intent intent) {
		final GCMMessage information = GCMMessage.deserialize(intent);
	    Log.i(LOG_TAG, "3>>> " + information);
		return new AlertDialogFragment(activity, information);
	}

	private void open() {
		if (null != mActivity) {
			try {
				synchronized (mWakelockSync) {
					if (null != mWakelock) {
						if (!mWakelock.isHeld()) {
							mWakelock.release();
                        }
                    }
                    String wakeLockName = PluginDefaults.getInstance(mActivity).getAppName() + "Wakelock";
					final PowerManager powerManager = (PowerManager) mActivity
							.getSystemService(Context.POWER_SERVICE);
					// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
					// is acquired, and ON_AFTER_RELEASE keeps it on for a short while after
					// release.
					mWakelock = powerManager.newWakeLock(
							PowerManager.FULL_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.ON_AFTER_RELEASE, wakeLockName);

					if (null != mWakelock) {
						// Without reference counting, one release frees the lock however many
						// times it was acquired; the 10000 ms timeout lets it lapse by itself if
						// close never runs.
						mWakelock.setReferenceCounted(false);
						mWakelock.acquire(10000);
					}
				}

				// Lets the host window show above the lock screen and dismiss a keyguard that is
				// not secure.
				mActivity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} catch (final Throwable ex) {
				Log.i(LOG_TAG, "Could not get wake lock.", ex);
				mWakelock = null;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 0");
		// A null activity means the framework re-created the fragment, so the host and message are
		// read back from the fragment and its arguments, and the wake lock is taken again.
		if (mActivity == null) {
			mActivity = getActivity();
			mMessage = GCMMessage.deserialize(getArguments());
			open();
		}
		if (mMessage == null) {
			throw new NullPointerException(
					"AlertDialogFragment has no message.");
		}

		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 1");

		String title = mMessage.getTitle();
		if (null == title || "".equals(title)) {
			title = PluginDefaults.getInstance(getActivity()).getTitle();
		}
        String okText = mMessage.getOk();
		if (null == okText || "".equals(okText)) {
			okText = PluginDefaults.getInstance(getActivity()).getOk();
        }
        String cancelText = mMessage.getCancel();
		if (null == cancelText || "".equals(cancelText)) {
			cancelText = PluginDefaults.getInstance(getActivity()).getCancel();
        }
        
        String message = mMessage.getMessage();
        Log.i(LOG_TAG, ">>> " + message);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setIcon(PluginDefaults.getInstance(getActivity()).getAppIconRes())
				.setMessage(message)
				.setCancelable(false);

		// okText is empty only when neither the message nor PluginDefaults supplies a text; then
		// no positive button is added.
		if (null != okText && !"".equals(okText)) {
			builder.setPositiveButton(okText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int i) {
							// release wake
                            close();

							// execute app main intent
							Intent appIntent = new Intent();
							// The wake lock is already released at this point; MainActivity starts
							// in a new task, and the button click itself dismisses the dialog.
							appIntent.setClass(getActivity(), MainActivity.class);
							appIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(appIntent);
						}
					});
		}

		if (null != cancelText && !"".equals(cancelText)) {
			builder.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int i) {
							// release wake
							close();
							// Finishing the host also destroys this fragment, so onDestroy calls
							// close a second time and finds nothing left to release.
							mActivity.finish();
						}
					});
		}

		AlertDialog dialog = builder.create();

		Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 2");

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        close();
		Log.d(LOG_TAG, "AlertDialogFragment onDestroy");
        // Finishes the host activity too, so it does not stay on screen without its dialog; a host
        // that is re-created, as on rotation, gets the dialog back instead.
        if (!getActivity().isChangingConfigurations())
            getActivity().finish();
	}
}
