package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.os.Debug;
import android.util.Log;

/*
 * Memory monitoring tool that periodically logs memory statistics.
 */
public class MemoryMonitor implements Runnable {
  /** Android Log TAG. */
  private static final String LOG_TAG = "BIJ_MM";
  /** Singleton instance. */
  private static MemoryMonitor mInstance = null;
  
  /** Memory units. */
  private static final String[] UNITS = {"GB", "MB", "KB", "B"};
  
  /** Activity context. */
  private final Activity mActivity;
  /** Current running thread. */
  private Thread mThread;
  /** Quit flag. */
  private volatile boolean mQuit;
  /** Pause flag. */
  private volatile boolean mPausing;
  /** Desired wait time in msec between memory stat log messages. */
  private int mWaitTime;
  /** Log TAG. */
  private String mLogTag;
  
//==============================================================================
  /**
   * Private Constructor.
   * @param activity The Android Context for this Module.
   */
  private MemoryMonitor(Activity activity) {
    mActivity = activity;
  }// Constructor
  
//------------------------------------------------------------------------------
  /**
   * Obtains this singleton instance.
   * @param activity As the registered Android Activity context.
   * @return This singleton instance.
   */
  public static synchronized MemoryMonitor getInstance(Activity activity) {
    if (mInstance == null) {
      mInstance = new MemoryMonitor(activity);
    }
    
    return mInstance;
  }// method
  
  /**
   * Obtains the MB value.
   * @param value As the value raw (bytes).
   * @return As the value in MB.
   */
  private static String getMB(double value) {
    return getMB(value, 2);
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Obtains the MB value.
   * @param value As the value raw (bytes).
   * @param places As the number of decimal places kept.
   * @return As the value in MB.
   */
  private static String getMB(double value, int places) {
    return "" + (Math.floor(Math.pow(10, places) * (value/(1024 * 1024)))/Math.pow(10, places));
  }// method

//------------------------------------------------------------------------------
  /**
   * Registers a MemoryMonitor instance.
   * @param activity As the Android Activity instance context.
   * @param tag As the Android Log TAG.
   * @param waitTimeInMsec As the target wait time in msec between logs.
   */
  public static void registerMemoryStats(Activity activity, String tag, int waitTimeInMsec) {
    MemoryMonitor mm = getInstance(activity);
    
    mm.mLogTag = tag;
    mm.mWaitTime = Math.max(0, waitTimeInMsec);
    
    mm.start();
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Logs Memory Monitor values.
   * @param activity As the Android Activity context.
   */
  public static void showMemoryStats(Activity activity) {
    MemoryMonitor mm = getInstance(activity);
    String aTag = LOG_TAG;
    if (mm.mLogTag != null && !"".equals(mm.mLogTag)) {
      aTag = mm.mLogTag;
    }
    showMemoryStats(activity, aTag);
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Logs Memory Monitor values.
   * @param activity As the Android Activity context.
   * @param tag As the Console Log TAG.
   */
  public static void showMemoryStats(Activity activity, String tag) {
    double nativeHeap = Debug.getNativeHeapAllocatedSize();
    double dalvikHeap = Runtime.getRuntime().totalMemory();
    double dalvikHeapFree = Runtime.getRuntime().freeMemory();
    double excessHeap = Runtime.getRuntime().maxMemory() - (dalvikHeap - dalvikHeapFree) - nativeHeap;
    
    StringBuffer sb = new StringBuffer();    
    sb.append(System.currentTimeMillis());
    sb.append('\t').append(getMB(nativeHeap));
    sb.append('\t').append(getMB(dalvikHeap));
    sb.append('\t').append(getMB(dalvikHeapFree));
    sb.append('\t').append(getMB(excessHeap));
    
    Log.i(tag, sb.toString());
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Unregisters a MemoryMonitor instance.
   * @param activity As the Android Activity instance context.
   */
  public static void unregisterMemoryStats(Activity activity) {
    MemoryMonitor mm = getInstance(activity);
    mm.stop();
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Pauses the main worker thread.
   */
  public void pause() {
    Log.v(LOG_TAG, "***** >>> PAUSE >>> *****");
    mPausing = true;
    Log.v(LOG_TAG, "***** <<< PAUSE <<< *****");
  }// method

//------------------------------------------------------------------------------
  /**
   * Resumes the main worker thread.
   */
  public void resume() {
    Log.v(LOG_TAG, "***** >>> RESUME >>> *****");
    mPausing = false;
    Log.v(LOG_TAG, "***** <<< RESUME <<< *****");
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Main worker thread.
   */
  @Override
  public void run() {
    while (!mQuit) {
      try {
        if (!mPausing) {
          showMemoryStats(mActivity);
        }//fi
        Thread.sleep(mWaitTime);
        if (mQuit) {
          Log.v(LOG_TAG, "QUIT");
          break;
        }
      } catch (InterruptedException e) {
        Log.v(LOG_TAG, "ABORTED: " + e.getLocalizedMessage());
        break;
      } catch (Exception e) {
        Log.w(LOG_TAG, "MONITORING EXCEPTION: " + e.getLocalizedMessage());
      }//yrt
    }//elihw
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Starts the memory monitor worker thread.
   */
  public void start() {
    Log.v(LOG_TAG, "***** >>> START >>> *****");
    if (mThread != null) {
      stop();
    }
    mQuit = false;
    mPausing = false;
    mThread = new Thread(this);
    mThread.start();
    Log.v(LOG_TAG, "***** <<< START <<< *****");
  }// method
  
//------------------------------------------------------------------------------
  /**
   * Stops the memory monitor worker thread.
   */
  public void stop() {
    Log.v(LOG_TAG, "***** >>> STOP >>> *****");
    if (mThread != null) {
      int number = 0;
      while (mThread.isAlive()) {
        if (number >= 3) {
          break;
        }// fi
        // signal thread to quit
        mQuit = true;
        // wake thread
        try {
          mThread.interrupt();
        } catch (Exception e) {/* ignore if not necessary */}
        if (!mThread.isAlive()) {
          break;
        }// fi
        number++;
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {/* ignore if interrupted */}
      }// elihw
      
      if (mThread.isAlive()) { 
        Log.i(LOG_TAG, "***** >>> THREAD INTERRUPT >>> *****");
        try {
          mThread.interrupt();
          mThread.join();
        } catch (InterruptedException e) {/*ignore*/}
        Log.i(LOG_TAG, "***** <<< THREAD INTERRUPT <<< *****");
      }// fi
      mThread = null;
    }// fi
    mQuit = false;
    mPausing = false;
    Log.v(LOG_TAG, "***** <<< STOP <<< *****");
  }// method
  
}// class
