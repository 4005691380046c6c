package com.norvevan.bijunityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Orientation Utilities.
 */
public class OrientationUtils {
  /**
   * Private.
   */
  private OrientationUtils() { }
  
//------------------------------------------------------------------------------
  /**
   * Has Locked Orientation?
   * @param activity Android Activity context.
   * @return true if locked; else false.
   */
  public static boolean isLockedOrientaton(Activity activity) {
    boolean autoRotation = false;
    try {
      autoRotation = (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
    } catch (Settings.SettingNotFoundException snfe) {
      autoRotation = false;
    }//yrt
    return (!autoRotation);
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Locks the orientation based on the current phone orientation.
   * @param activity As the Activity context.
   */
  @SuppressLint("InlinedApi")
  public static void lockOrientation(Activity activity) {
    int cur = activity.getResources().getConfiguration().orientation;
    
    int rot = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    
    int revLandscape   = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    int revPortrait  = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    
    // reverse orientations are unavailable up to API level 8
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
      revLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      revPortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }//fi
    
    if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) {
      if (cur == Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else if (cur == Configuration.ORIENTATION_LANDSCAPE) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }//fi
    } else if (rot == Surface.ROTATION_180 || rot == Surface.ROTATION_270) {
      if (cur == Configuration.ORIENTATION_PORTRAIT) {
        activity.setRequestedOrientation(revPortrait);
      } else if (cur == Configuration.ORIENTATION_LANDSCAPE) {
        activity.setRequestedOrientation(revLandscape);
      }//fi
    }//fi
  }// method

//------------------------------------------------------------------------------
  /**
   * Locks the orientation to landscape.
   * @param activity As the Activity context.
   */
  public static void lockOrientationLandscape(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }// method

//------------------------------------------------------------------------------
  /**
   * Locks the orientation to portrait.
   * @param activity As the Activity context.
   */
  public static void lockOrientationPortrait(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Unlocks the orientation.
   * @param activity As the Activity context.
   */
  public static void unlockOrientation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
  }// method

}// OrientationUtils
