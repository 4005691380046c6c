/*
 * Samples process memory and mobile data network state on a background thread. Results, along with
 * the battery level, are published in static volatile fields that the static getters read from any
 * thread. register creates or reuses the single instance, sets the log tag and polling interval,
 * starts the sampling thread, and subscribes a battery broadcast receiver and a telephony
 * listener; unregister stops the thread and removes both. The listener writes raw network values
 * into holding fields, and each unpaused loop pass copies them into the published signal fields
 * together with a fresh memory figure.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DiagnosticMonitor implements Runnable {
    private static final boolean DEBUG = true;
    private static final String LOG_TAG = "BIJ_Diagnostic";
    private static final boolean LOG = true;

    private static DiagnosticMonitor mInstance = null;

    /**
     * Used memory in MB, from total PSS in KB divided by 1024; for example 51200 KB gives 50.0.
     */
    static volatile float mUsedMemory = 0.0f;
    /**
     * Battery level as a fraction: the level extra is divided by 100 without reading the scale
     * extra, so 85 gives 0.85.
     */
    static volatile float mBatteryPower = 0.0f;
    /**
     * mSignalType and mSignalStrength are the published copies of mDataNetworkType and
     * mDataNetworkStrength, refreshed only by the sampling loop, so they lag the listener by up to
     * one wait interval.
     */
    static volatile int mSignalType = 0;
    static volatile float mSignalStrength = 0.0f;
    static volatile int mDataNetworkType = 0;
    static volatile float mDataNetworkStrength = 0.0f;

    /**
     * Set by register; null or empty input falls back to LOG_TAG.
     */
    private static String mLogTag;

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBatteryPower = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / 100.0f;
        }
    };
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // getLevel() is 0 (none) to 4 (great), so 4 gives 1.0 as getBatteryPower does.
            mDataNetworkStrength = signalStrength.getLevel() / 4.0f;
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // NETWORK_TYPE_UNKNOWN while disconnected, otherwise the TelephonyManager network type
            // constant.
            mDataNetworkType = (state==TelephonyManager.DATA_DISCONNECTED) ? TelephonyManager.NETWORK_TYPE_UNKNOWN : networkType;
        }
    };

    private final Activity mActivity;

    /**
     * Sleep in milliseconds between loop passes, clamped to zero or more by register.
     */
    private int mWaitTime;
    private volatile boolean mPausing;
    private volatile boolean mQuit;
    private Thread mThread;

    private DiagnosticMonitor(Activity activity) {
        mActivity = activity;
    }

    /**
     * Formatting or logging errors are swallowed so diagnostics never throw into the caller.
     */
    private static void dbg(String format, Object... args) {
        if (DEBUG) {
            try {
                String msg = String.format(format, args);
                Log.d(mLogTag, msg);
            } catch (Throwable e) {
            }
        }
    }

    public static float getBatteryPower() {
        return mBatteryPower;
    }

    /**
     * The first activity passed is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized DiagnosticMonitor getInstance(Activity activity) {
        if (mInstance==null) mInstance = new DiagnosticMonitor(activity);
        return mInstance;
    }

    private static String getMB(double bytes) {
        return getMB(bytes,2);
    }

    /**
     * Converts bytes to MB, truncated rather than rounded to the given places; 5,000,000 bytes is
     * 4.768 MB, scaled by 100 to 476.8, floored to 476 and shown as "4.76".
     */
    private static String getMB(double bytes, int places) {
        double scale = Math.pow(10,places);
        return ""+(Math.floor(scale*(bytes/1048576d))/scale);
    }

    public static float getSignalStrength() {
        return mSignalStrength;
    }

    public static int getSignalType() {
        return mSignalType;
    }

    public static float getUsedMemory() {
        return mUsedMemory;
    }

    private static void log(String msg, Object... args) {
        if (LOG) {
            try {
                msg = String.format(msg, args);
                Log.i(mLogTag, msg);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Calling it again restarts the sampling thread, because start stops any existing one first.
     */
    public static void register(Activity activity, String logTag, int waitTimeMilliseconds) {
        dbg("DiagnosticMonitor.register 0");
        DiagnosticMonitor instance = getInstance(activity);
        dbg("DiagnosticMonitor.register 1");
        mLogTag = (logTag==null || "".equals(logTag)) ? LOG_TAG : logTag;
        instance.mWaitTime = Math.max(0,waitTimeMilliseconds);
        instance.start();
        dbg("DiagnosticMonitor.register 2");
        activity.registerReceiver(instance.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        dbg("DiagnosticMonitor.register 3");
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscribes only to signal strength and data connection changes, which feed the holding
        // fields the loop publishes.
        telephonyManager.listen(instance.mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        dbg("DiagnosticMonitor.register 4");
    }

    /**
     * Logs one tab-separated line: time in ms, native heap, Java heap total, Java heap free, and
     * the excess left. The excess is the Java max minus Java used minus native, all in MB; for
     * example max 256, total 64, free 16 and native 20 give 256 − 48 − 20 = 188.
     */
    public static void showMemoryStats(Activity activity, String logTag) {
        double nativeHeap = Debug.getNativeHeapAllocatedSize();
        double dalvikHeap = Runtime.getRuntime().totalMemory();
        double dalvikHeapFree = Runtime.getRuntime().freeMemory();
        double dalvikMax = Runtime.getRuntime().maxMemory();
        double excessHeap = dalvikMax-(dalvikHeap-dalvikHeapFree) - nativeHeap;
        StringBuffer sb = new StringBuffer();
        sb.append(System.currentTimeMillis());
        sb.append('\t').append(getMB(nativeHeap));
        sb.append('\t').append(getMB(dalvikHeap));
        sb.append('\t').append(getMB(dalvikHeapFree));
        sb.append('\t').append(getMB(excessHeap));
        log(sb.toString());
    }

    public static void unregister(Activity activity) {
        dbg("DiagnosticMonitor.unregister 0");
        // Uses the stored instance, so it undoes what register set up even if a different activity
        // is passed.
        DiagnosticMonitor instance = getInstance(activity);
        dbg("DiagnosticMonitor.unregister 1");
        instance.stop();
        dbg("DiagnosticMonitor.unregister 2");
        activity.unregisterReceiver(instance.mBatteryInfoReceiver);
        dbg("DiagnosticMonitor.unregister 3");
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(instance.mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        dbg("DiagnosticMonitor.unregister 4");
    }

    /**
     * Only skips sampling; the thread keeps sleeping and the published values keep their last
     * readings.
     */
    public void pause() {
        dbg("***** >>> PAUSE >>> *****");
        mPausing = true;
        dbg("***** <<< PAUSE <<< *****");
    }

    public void resume() {
        dbg("***** >>> RESUME >>> *****");
        mPausing = false;
        dbg("***** <<< RESUME <<< *****");
    }

    @Override
    public void run() {
        // Each pass reads memory and copies signal values unless paused, then sleeps. An interrupt
        // or a set quit flag ends the loop, while other exceptions are logged and the loop
        // continues.
        while (!mQuit) {
            try {
                if (!mQuit) {
                    if (!mPausing) {
                        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
                        Debug.getMemoryInfo(memInfo);
                        mUsedMemory = (float)(memInfo.getTotalPss()/1024.0d);
                        try {
                            mSignalType = mDataNetworkType;
                            mSignalStrength = mDataNetworkStrength;
                        } catch (Throwable t) {
                            dbg("Fatal error: signal strength: "+t.toString());
                        }
                    }
                    // With a wait of 0 the sleep returns immediately, so the loop runs back to
                    // back.
                    Thread.sleep(mWaitTime);
                }
                if (mQuit) {
                    dbg("QUIT");
                    break;
                }
            } catch (InterruptedException e) {
                dbg("ABORTED: "+e.getLocalizedMessage());
                break;
            } catch (Exception e) {
                log("MONITORING EXCEPTION: "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Any running thread is stopped first, so at most one sampling thread runs per instance, and
     * both flags are reset before the new thread starts.
     */
    public void start() {
        dbg("***** >>> START >>> *****");
        if (mThread != null) stop();
        mQuit = false;
        mPausing = false;
        mThread = new Thread(this);
        mThread.start();
        dbg("***** <<< START <<< *****");
    }

    public void stop() {
        dbg("***** >>> STOP >>> *****");
        if (mThread != null) {
            // Sets mQuit, wakes the thread from its sleep and checks up to three times, 100 ms
            // apart. A thread still alive after that is interrupted again and joined.
            for (int i=0; mThread.isAlive() && i<3; ++i) {
                mQuit = true;
                try {
                    mThread.interrupt();
                } catch (Exception e) {
                }
                if (!mThread.isAlive()) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (mThread.isAlive()) {
                log("***** >>> THREAD INTERRUPT >>> *****");
                try {
                    mThread.interrupt();
                    mThread.join();
                } catch (InterruptedException e) {
                }
                log("***** <<< THREAD INTERRUPT <<< *****");
            }
            mThread = null;
        }
        // By this point any old thread has ended or been joined, so clearing the quit flag cannot
        // revive it.
        mQuit = false;
        mPausing = false;
        dbg("***** <<< STOP <<< *****");
    }
}
