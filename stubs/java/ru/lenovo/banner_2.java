/*
 * Stand-in (stubs/) for the ad banner that MainActivity starts: ad services are not rebuilt here.
 * It only notes the activity that asked for the banner.
 */
package ru.lenovo;

import android.app.Activity;
import android.util.Log;

public class banner_2 {
	public static volatile Activity shownOn;

	public static void lenovo(Activity activity) {
		Log.i("banner_2", "banner requested by " + activity);
		shownOn = activity;
	}
}
