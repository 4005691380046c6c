/*
 * Bridges a Unity game to Android services through one process-wide instance, created by
 * getInstance and re-pointed with setActivity. Many instance methods return a default when
 * mActivity is null. Local notifications rely on three stores kept in step:
 * scheduleLocalNotification records an id in AlarmDatabase and sets an AlarmManager broadcast to
 * AlarmReceiver, consumeLocalNotification removes the record and posts the notification, and the
 * cancel methods clear records, alarms and shown notifications. Delayed results (permissions,
 * advertising info, media scan) go back through UnitySendMessage. Clipboard and orientation reads
 * run on the UI thread while the caller waits.
 */
package com.norvevan.bijunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements Thread.UncaughtExceptionHandler so that setup can register the singleton itself as
 * the default handler. Instance state is mostly lazily cached system services plus volatile fields
 * that UI-thread callbacks and background threads use to hand results to the waiting caller.
 */
public class BIJUnity implements Thread.UncaughtExceptionHandler {
    /**
     * Action put on every alarm Intent by newScheduleLocalNotification. PendingIntent and
     * AlarmManager matching compares the action, so cancelling an alarm only works if the rebuilt
     * Intent carries this same string.
     */
    public static final String LOCAL_NOTIFICATION = "com.norvevan.bijunityplugin.intent.action.LOCAL_NOTIFICATION";
    private static final String LOG_TAG = "bijunityplugin";
    // ライブラリ名 ::: lib${NATIVE_LIB}.so
    private static final String NATIVE_LIB = "BIJUnityPlugin";
    // MD5ハッシュのソルト ::: オリジナルIDハッシュ化用モノ
    private static final String OID_SALT = "emPi|.OPQJb4f";

    /**
     * Created on the first getInstance call under the class lock. Every later call returns this
     * same object, whatever Activity it passes.
     */
    private static BIJUnity mInstance = null;

    static {
        try {
            // Loaded in the static initializer so the native nativeSetup method is bound before
            // any instance exists. A load failure is only logged, so the class still loads, but a
            // later nativeSetup call would then throw UnsatisfiedLinkError from setup.
            System.loadLibrary(NATIVE_LIB);

            Log.e(LOG_TAG, "PLUGIN PLUGIN PLUGIN ################################### " + NATIVE_LIB + " ################################### PLUGIN PLUGIN PLUGIN");
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not load native library !!!!!!! ::: " + NATIVE_LIB, t);
        }
    }

    /**
     * Buffer size for copyFile: 0x1000 is 4096 bytes per read.
     */
    static final int COPY_FILE_BUFSIZ = 0x1000;

    /**
     * 例外ダミー送りフラグ
     */
    public static boolean dummyCrash = false;
    /**
     * Store fallback target for both LINE share methods when the app's URI cannot be opened.
     */
    private static final String PACKAGE_LINE = "jp.naver.line.android";
    /**
     * Store fallback target for snsInvokeTwitterWithMessage.
     */
    private static final String PACKAGE_TWITTER = "com.twitter.android";
    private static final String SCHEME_FILE = "file://";
    /**
     * Static and volatile because the restore thread started by enableInput writes it while other
     * threads read it through isInputEnabled. Nothing in this class blocks input on its own; it
     * only stores the flag.
     */
    private static volatile boolean mInputEnabled = true;

    /**
     * Public and replaceable through setActivity. Activity launches, system service lookups and
     * permission calls all go through whatever this holds at the moment of the call.
     */
    public Activity mActivity = null;
    /**
     * Cached on first use by the telephony getters and then kept for the life of the instance, so
     * it stays bound to the Activity that was current at that first call.
     */
    private TelephonyManager mTM = null;
    /**
     * Looked up once by vibrate and reused for every later call.
     */
    private Vibrator mVS = null;
    /**
     * Shared by getMacAddress and getOriginalUniqueId; whichever runs first creates it.
     */
    private WifiManager mWM = null;
    /**
     * Written by the UI-thread callback in getClipboardText and read by the caller thread after
     * the wait returns, hence volatile.
     */
    public volatile String mClipboardText = "";

    /**
     * Same UI-thread handoff as mClipboardText, used only by isAvailableRotation.
     */
    private volatile boolean mScreenOrientationLocked = false;
    /**
     * Set before the worker thread starts and cleared by it before it reports, so a second
     * acquireAdvertisingInfo call made while a lookup runs is refused.
     */
    private volatile boolean isAcquiringAdvertisingInfo = false;

    // Runtime permission
    public static int RC_REQUEST_PERMISSION = 6000;
    /**
     * Target of the next permission result. Every requestPermission variant overwrites this field
     * and permCallback and uses the same request code, so only the most recent caller is told the
     * result.
     */
    private static String permGameObject;
    private static String permCallback;


    private BIJUnity() {
        // Leaves mActivity null, so methods that depend on the Activity return their defaults
        // until setActivity is called.
        Log.i(LOG_TAG, "default ctor");
    }

    // 明示的にactivityの指定
    private BIJUnity(Activity activity) {
        Log.i(LOG_TAG, "ctor currentActivity=" + ((activity == null) ? "(null)" : activity.toString()));
        // The Activity may be null here; setActivity can supply it later.
        mActivity = activity;
    }

    /**
     * Reads the LN_ID, LN_Message and LN_Title extras that scheduleLocalNotification puts on the
     * alarm Intent. It posts a notification only if deleting the id from AlarmDatabase removes a
     * row. Because the row is deleted before posting, a second delivery of the same id finds
     * nothing and posts nothing. A null context or intent does nothing.
     */
    public static void consumeLocalNotification(Context context, Intent intent) {
        Log.i(LOG_TAG, "consumeLocalNotification  1 ");
        if (context != null && intent != null) {
            // ローカル通知がDisplayedになった時点で、Alarmの受け皿DBから除去する
            // ------------------------------------------------------------------------------------------------

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int id = -1;
                String message = null;
                String title = null;
                try {
                    // getExtras returns null when the Intent has no extras, and the resulting
                    // exception ends the method here without posting. getInt yields 0 if LN_ID is
                    // missing.
                    id = intent.getExtras().getInt("LN_ID");
                    message = intent.getExtras().getString("LN_Message");
                    title = intent.getExtras().getString("LN_Title");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                // Message が空要素の場合は、消さないでおく
                if (message == null || "".equals(message)) {
                    return;
                }

                Log.i(LOG_TAG, "consumeLocalNotification  2 : ID = " + id);

                AlarmDatabase helper = new AlarmDatabase(context);
                try {
                    // A result of 0 means cancel or an earlier delivery already removed this id,
                    // so nothing is shown. close sits in finally so the helper is released even if
                    // the delete throws.
                    if (helper.deleteAlarm(id) == 0) {
                        Log.i(LOG_TAG, "notification " + id + " is already removed.");
                        return;
                    }
                } finally {
                    helper.close();
                }

                Log.i(LOG_TAG, "consumeLocalNotification  3 : ");
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTimeInMillis(System.currentTimeMillis());
                Log.i(LOG_TAG, "consumeLocalNotification  4 : " + cal.getTimeInMillis());

                // The small icon is looked up by the resource name "notify_icon" as a drawable at
                // run time rather than through a compiled R constant.
                int iconResId = PluginDefaults.getResourceIdentifier(context, "notify_icon", PluginDefaults.Type.DRAWABLE);
                Log.i(LOG_TAG, "consumeLocalNotification 4-2: " + iconResId);

                Intent bootIntent = new Intent(context, MainActivity.class);
                Uri uri = Uri.parse("bij://local_notification/" + id);
                bootIntent.setData(uri);
                bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Log.i(LOG_TAG, "consumeLocalNotification  6 ");

                // Using the notification id as the request code gives each notification its own
                // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one for the same id so
                // the tap Intent is the current one.
                PendingIntent pi = PendingIntent.getActivity(context, id, bootIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Log.i(LOG_TAG, "consumeLocalNotification  7 ");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setAutoCancel(true)  // タッチしたら消えるー
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)  // デフォルトの音とバイブを有効に
                        .setWhen(cal.getTimeInMillis())  // システムの時間で通知
                        .setTicker(message)  // 通知時に表示するテキスト
                        .setSmallIcon(iconResId)  // トップバーに表示するアイコン
                        .setContentIntent(pi)  // 「状況」選択時に起動するアプリの設定
                        .setContentTitle(title)  // 通知ウィンドウに表示するタイトル
                        .setContentText(message);  // 通知ウィンドウに表示するテキスト

                // Posting under the same id replaces an earlier notification with that id.
                // doCancelLocalNotification relies on this id to remove it again.
                nm.notify(id, builder.build());
                Log.i(LOG_TAG, "consumeLocalNotification  8 ");

            }
        }
    }

    /**
     * Streams src into dst, creating or truncating dst. The loop stops when read returns -1. A
     * 10000-byte file is copied in reads of 4096, 4096 and 1808 bytes. Errors from opening,
     * reading or writing reach the caller after both streams are closed; errors while closing are
     * swallowed.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[COPY_FILE_BUFSIZ];
            int len = 0;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // The two closes are guarded separately so a failure closing the input does not skip
            // flushing and closing the output.
            if (in != null) try {
                in.close();
            } catch (Exception ignore) {
            }
            if (out != null) try {
                out.flush();
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 全てのローカル通知を削除
     *
     * @param context
     */
    public static void doCancelAllLocalNotification(Context context, boolean keepNotification) {
        Log.i(LOG_TAG, "doCancelAllLocalNotification context=" + ((context == null) ? "(null)" : context.toString()));

        if (context != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Log.i(LOG_TAG, "doCancelAllLocalNotification  1 ");
                AlarmDatabase helper = new AlarmDatabase(context);
                int[] ids = null;
                try {
                    ids = helper.queryAllAlarm();

                    // 受け皿DBから削除
                    // ------------------------------------------------------------------------------------------------
                    helper.deleteAllAlarm();

                    Log.i(LOG_TAG, "doCancelAllLocalNotification  1 OK ");

                } finally {
                    helper.close();
                }

                Log.i(LOG_TAG, "doCancelAllLocalNotification  2 ");
                // Alarmの解除
                // ------------------------------------------------------------------------------------------------
                for (int i = 0; i < ids.length; i++) {
                    int id = ids[i];
                    // Rebuilding the Intent with newScheduleLocalNotification and request code 0
                    // reproduces the one used when scheduling. Matching compares action, data URI
                    // and component but not extras, so the fresh PendingIntent from
                    // FLAG_CANCEL_CURRENT still matches for am.cancel. pi.cancel then discards it.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), PendingIntent.FLAG_CANCEL_CURRENT);
                    if (pi != null) {
                        Log.i(LOG_TAG, "doCancelAllLocalNotification  2 OK : " + id);
                        am.cancel(pi);
                        pi.cancel();
                    }
                }

                // Notificationの解除
                // ------------------------------------------------------------------------------------------------
                Log.i(LOG_TAG, "doCancelAllLocalNotification  3 ");
                if (!keepNotification) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        Log.i(LOG_TAG, "doCancelAllLocalNotification  3 OK ");
                        // cancelAll removes every notification this app has posted, not only local
                        // ones.
                        nm.cancelAll();
                    }
                }

                Log.i(LOG_TAG, "doCancelAllLocalNotification  4 ");
            }
        }
    }

    /**
     * ローカル通知を削除
     *
     * @param context
     * @param id
     */
    private static void doCancelLocalNotification(Context context, int id, boolean keepNotification) {
        Log.i(LOG_TAG, "doCancelLocalNotification mActivity=" + ((context == null) ? "(null)" : context.toString()));

        if (context != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {

                // 受け皿DBから削除
                // ------------------------------------------------------------------------------------------------
                Log.i(LOG_TAG, "doCancelLocalNotification  1 : ID = " + id);
                AlarmDatabase helper = new AlarmDatabase(context);
                try {
                    helper.deleteAlarm(id);
                    Log.i(LOG_TAG, "doCancelLocalNotification  1 OK ");

                } finally {
                    helper.close();
                }

                Log.i(LOG_TAG, "doCancelLocalNotification  2 ");
                // Alarmの解除
                // ------------------------------------------------------------------------------------------------
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), PendingIntent.FLAG_CANCEL_CURRENT);
                if (pi != null) {
                    Log.i(LOG_TAG, "doCancelLocalNotification  2 OK ");
                    am.cancel(pi);
                    pi.cancel();
                }

                // Notificationの解除
                // ------------------------------------------------------------------------------------------------
                Log.i(LOG_TAG, "doCancelLocalNotification  3 ");
                if (!keepNotification) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        Log.i(LOG_TAG, "doCancelLocalNotification  3 OK ");
                        // Works because consumeLocalNotification posts under this same id.
                        nm.cancel(id);
                    }
                }

                Log.i(LOG_TAG, "doCancelLocalNotification  4 ");
            }
        }
    }

    /**
     * ユーザ入力の有効・無効を設定
     *
     * @param enabled true:有効、false:無効
     */
    public static void enableInput(boolean enabled) {
        // A negative delay means the flag is set with no automatic restore.
        enableInput(enabled, -1);
    }

    /**
     * ユーザ入力の有効・無効を設定
     *
     * @param enabled    true:有効、false:無効
     * @param delayMilli enabledに関係なく、設定したミリ秒以上して、元の有効・無効に自動的に復旧する
     */
    public static void enableInput(boolean enabled, final int delayMilli) {

        // The value before this call is captured so the restore thread brings back the earlier
        // state, not the opposite of enabled. Starting from true, enableInput(false, 500) gives
        // false now and true about 500 ms later. With overlapping calls, each thread restores its
        // own captured value, so the last to wake decides. A delay of 0 or less starts no thread.
        final boolean old = mInputEnabled;
        mInputEnabled = enabled;

        Log.i(LOG_TAG, "BIJUnity enableInput --> " + isInputEnabled());

        if (delayMilli > 0) {
            Thread th = null;
            try {
                final Runnable run = new Runnable() {
                    public void run() {
                        try {
                            // An interrupt only shortens the wait; the restore below still runs.
                            Thread.sleep(delayMilli);
                        } catch (Exception ignore) {
                        }
                        mInputEnabled = old;

                        Log.i(LOG_TAG, "BIJUnity enableInput recover --> " + isInputEnabled());
                    }
                };
                th = new Thread(run);
                th.start();
            } catch (Exception ex) {
                Log.w(LOG_TAG, "BIJUnity enableInput recover failed.", ex);
                if (th != null) try {
                    th.interrupt();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances. After the first
     * call the argument is only logged; use setActivity to change the Activity.
     */
    public static synchronized BIJUnity getInstance(Activity currentActivity) {
        Log.i(LOG_TAG, "getInstance currentActivity=" + ((currentActivity == null) ? "(null)" : currentActivity.toString()));
        if (mInstance == null) {
            mInstance = new BIJUnity(currentActivity);
        }
        return mInstance;
    }

    /**
     * Returns true only for RC_REQUEST_PERMISSION, so the caller can tell whether this code
     * handled the result. The grant is true only if the results are non-empty, at least as many as
     * the permissions, and each is PERMISSION_GRANTED. Results {GRANTED, DENIED} send
     * {"result":false} to the method stored by the last requestPermission call.
     */
    public static boolean handleRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean ret = false;

        Log.i(LOG_TAG, "handleRequestPermissionsResult " + requestCode);
        if (requestCode == RC_REQUEST_PERMISSION) {
            boolean bRet = true;

            if (grantResults == null || grantResults.length <= 0 ||
                    permissions == null || grantResults.length < permissions.length) {
                bRet = false;
            }

            if (bRet) {
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        bRet = false;
                        break;
                    }
                }
            }

            Log.i(LOG_TAG, "handleRequestPermissionsResult " + bRet);
            String res = "{\"result\":" + bRet + "}";
            UnityPlayer.UnitySendMessage(permGameObject, permCallback, res);
            ret = true;
        }

        return ret;
    }

    /**
     * Only ActivityNotFoundException is turned into false; any other exception from startActivity
     * reaches the caller. Returns false when mActivity is null.
     */
    private boolean invokeApplication(Intent intent) {
        boolean ret = false;

        if (mActivity != null) {
            try {
                mActivity.startActivity(intent);
                ret = true;

            } catch (ActivityNotFoundException e) {
                Log.w(LOG_TAG, "invokeApplication no activity : " + intent.toURI());
            }
        }

        return ret;
    }

    private boolean invokeChooser(Intent intent, String title) {
        boolean ret = false;
        try {
            Intent chooserIntent = Intent.createChooser(intent, title);
            invokeApplication(chooserIntent);
            ret = true;
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "invokeChooser error ");
            ret = false;
        }

        return ret;
    }

    /**
     * Compares the toString form, so any object whose string form is empty counts as empty.
     */
    public static boolean isEmpty(Object text) {
        return text == null || "".equals(text.toString());
    }

    public static boolean isInputEnabled() {
        return mInputEnabled;
    }

    /**
     * Hashes the string's bytes in the platform default charset. Each byte is masked with 0xff to
     * read it as unsigned and left-padded to two hex digits, so 0x0a becomes "0a" and the result
     * has 32 lowercase characters. Any failure, including a null argument, returns "".
     */
    public static final String md5(final String string) {
        String result = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] resultBytes = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < resultBytes.length; i++) {

                // bytes to hex
                String str = Integer.toHexString(resultBytes[i] & 0xff);
                while (str.length() < 2) {
                    str = "0" + str;
                }
                sb.append(str);
            }
            result = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Implemented in the library loaded by the static block; setup passes it the game object name.
     */
    private static native void nativeSetup(String unity_object);

    private static Intent newScheduleLocalNotification(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(LOCAL_NOTIFICATION);
        if (id != -1) {
            intent.setData(Uri.parse("bij://local_notification/?=" + id));
        }
        return intent;
    }

    /**
     * Maps null to "" and everything else to its toString.
     */
    public static String toSS(Object value) {
        return (value == null) ? "" : value.toString();
    }

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup runs on a new
     * thread. Returns true once that thread has started. Returns false when there is no Activity,
     * a lookup is already running, or starting failed. The result reaches gameObject's
     * OnAcquireAdvertisingInfo as AdInfo.toString().
     */
    public boolean acquireAdvertisingInfo(final String gameObject) {
        boolean ret = false;

        if (mActivity != null) {
            if (isAcquiringAdvertisingInfo) {
                Log.i(LOG_TAG, "Already acquiring advertising info.");

            } else {
                Thread th = null;
                try {
                    final Runnable run = new Runnable() {
                        public void run() {
                            Log.i(LOG_TAG, "acquireAdvertisingInfo threading.");
                            // 広告キーをオブジェクトで管理する
                            final AdInfo adInfo = getAdvertisingInfo();
                            // Cleared before the message is sent, so the Unity handler may start
                            // another lookup right away.
                            isAcquiringAdvertisingInfo = false;
                            Log.i(LOG_TAG, "acquireAdvertisingInfo callback to: " + gameObject + "   result=" + adInfo.toString());
                            UnityPlayer.UnitySendMessage(gameObject, "OnAcquireAdvertisingInfo", adInfo.toString());
                            Log.i(LOG_TAG, "acquireAdvertisingInfo end.");
                        }
                    };

                    th = new Thread(run);
                    // Set before start so the worker's clear always happens after this write.
                    isAcquiringAdvertisingInfo = true;
                    th.start();
                    ret = true;

                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Acquiring advertising info failed.", ex);
                    isAcquiringAdvertisingInfo = false;

                    if (th != null) try {
                        th.interrupt();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 全てのローカル通知を削除
     */
    public void cancelAllLocalNotification() {
        if (mActivity != null) {
            // Passes keepNotification false, so shown notifications are cleared too.
            doCancelAllLocalNotification(mActivity.getApplicationContext(), false);
        }
    }

    /**
     * ローカル通知を削除
     */
    public void cancelLocalNotification(int id) {
        if (mActivity != null) {
            // Passes keepNotification true: only the database record and the pending alarm go, and
            // a notification already shown stays.
            doCancelLocalNotification(mActivity.getApplicationContext(), id, true);
        }
    }

    /**
     * インストール済のパッケージをチェック
     *
     * @param pPackageName パッケージ名
     * @return パッケージがインストールされている場合について、true;それ以外について、false;
     */
    public boolean checkInstalledPackage(String pPackageName) {
        boolean ret = false;
        if (mActivity != null) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that exception is what produces false here.
                ret = mActivity.getPackageManager().getPackageInfo(pPackageName, 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(LOG_TAG, "checkInstalledPackage not installed: " + pPackageName);
            }
        }

        return ret;
    }

    /**
     * Checks READ_PHONE_STATE, GET_ACCOUNTS, ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE in
     * that order and returns false at the first one not granted. Unlike most methods, it does not
     * test mActivity for null. Note that requestPermission asks for three of these, without
     * ACCESS_FINE_LOCATION.
     */
    public boolean checkPermission() {
        boolean bRet = true;

        Log.w(LOG_TAG, "checkPermission called - 1");

        Log.w(LOG_TAG, "checkPermission called - 2");

        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            bRet = false;
        else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            bRet = false;
        else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            bRet = false;
        else if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            bRet = false;
        else
            Log.w(LOG_TAG, "checkPermission called - 3");

        return bRet;
    }

    /**
     * Single-permission form of checkPermission for fine location.
     */
    public boolean checkPermission_ACCESS_FINE_LOCATION() {
        Log.w(LOG_TAG, "checkPermission called - 1");

        Log.w(LOG_TAG, "checkPermission called - 2");
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.w(LOG_TAG, "checkPermission called - 3");

        return true;
    }

    /**
     * Single-permission form of checkPermission for GET_ACCOUNTS.
     */
    public boolean checkPermission_GET_ACCOUNTS() {
        Log.w(LOG_TAG, "checkPermission called - 1");

        Log.w(LOG_TAG, "checkPermission called - 2");
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.w(LOG_TAG, "checkPermission called - 3");

        return true;
    }

    /**
     * Single-permission form of checkPermission for READ_PHONE_STATE.
     */
    public boolean checkPermission_READ_PHONE_STATE() {
        Log.w(LOG_TAG, "checkPermission called - 1");

        Log.w(LOG_TAG, "checkPermission called - 2");
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.w(LOG_TAG, "checkPermission called - 3");

        return true;
    }

    /**
     * Single-permission form of checkPermission for WRITE_EXTERNAL_STORAGE.
     */
    public boolean checkPermission_WRITE_EXTERNAL_STORAGE() {
        Log.w(LOG_TAG, "checkPermission called - 1");

        Log.w(LOG_TAG, "checkPermission called - 2");
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return false;

        Log.w(LOG_TAG, "checkPermission called - 3");

        return true;
    }

    /**
     * 外部通知を制御
     *
     * @param enabled
     */
    public void enableRemoteNotification(boolean enabled) {
        if (mActivity != null) {
            try {
                // Stores the setting through GCMUtil; isEnableRemoteNotification reads it back
                // with getDisplayDialog.
                GCMUtil.setDisplayDialog(mActivity.getApplicationContext(), enabled);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "enableRemoteNotification failed.", ex);
            }
        }
    }

    /**
     * Blocking call; acquireAdvertisingInfo runs it off the main thread. Every failure path yields
     * AdInfo("", false). The enabled flag is the inverse of limit-ad-tracking, so true means the
     * user has not opted out.
     */
    public AdInfo getAdvertisingInfo() {
        AdInfo adInfo = new AdInfo("", false);

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
            adInfo.setId(info.getId());
            adInfo.setEnabled(!info.isLimitAdTrackingEnabled());
        } catch (IOException ex) {
            Log.w(LOG_TAG, "getAdvertisingInfo :  Unrecoverable error connecting to Google Play services.", ex);
            adInfo = new AdInfo("", false);
        } catch (GooglePlayServicesRepairableException ex) {
            Log.w(LOG_TAG, "getAdvertisingInfo : Encountered a recoverable error connecting to Google Play services.", ex);
            adInfo = new AdInfo("", false);
        } catch (GooglePlayServicesNotAvailableException ex) {
            Log.w(LOG_TAG, "getAdvertisingInfo : Google Play services is not available entirely.", ex);
            adInfo = new AdInfo("", false);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "getAdvertisingInfo : Unknown error.", ex);
            adInfo = new AdInfo("", false);
        }

        return adInfo;
    }

    public String getAndroidID() {
        String ret = null;
        if (mActivity != null) {
            // Returns null when there is no Activity.
            ret = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return ret;
    }

    public String getApplicationName() {
        String ret = "";
        if (mActivity != null) {
            try {
                ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
                // loadLabel gives the user-visible app name; any failure leaves "".
                ret = applicationInfo.loadLabel(mActivity.getPackageManager()).toString();

            } catch (Exception ex) {
                Log.e(LOG_TAG, "getApplicationName failed.", ex);
            }
        }

        return ret;
    }

    public float getBatteryPower() {
        // Reads values that DiagnosticMonitor collects once registerDiagnostic has started it.
        return DiagnosticMonitor.getBatteryPower();
    }

    public String getClipboardText() {
        return getClipboardText(0);
    }

    /**
     * クリップボードから受け取ったことにして取得
     *
     * @param maxWaitTimeMillis 最大受け取り待ち時間（ミリ秒）
     * @return 受け取ったことにした、クリップボードの文字列
     */
    public String getClipboardText(long maxWaitTimeMillis) {

        // The clipboard is read on the UI thread through BlockingOnUIRunnable while this thread
        // waits up to maxWaitTimeMillis. The UI callback writes mClipboardText and this thread
        // reads it afterwards. Returns "" when there is no Activity.
        String ret = "";
        if (mActivity != null) {

            BlockingOnUIRunnable blocking = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
                public void onRunOnUIThread(final Activity activity) {

                    // クリップボードに存在するテキストデータを取得
                    try {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            // Only the first clip item is read. getText is null for non-text
                            // items, and StringBuilder then throws; the catch below turns that
                            // into "".
                            ClipData.Item item = clip.getItemAt(0);

                            StringBuilder sb = new StringBuilder(item.getText());
                            Log.i(LOG_TAG, "Clipboard data: " + sb.toString());
                            BIJUnity.this.mClipboardText = sb.toString();

                        } else {
                            Log.i(LOG_TAG, "No clipboard data");
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Could not get a text from the clipboard.", ex);
                        BIJUnity.this.mClipboardText = "";
                    }
                }
            });

            // Reset before starting, so an empty clipboard or a callback that does not finish
            // within the wait returns "" rather than an older value.
            mClipboardText = "";
            blocking.startOnUiAndWait(maxWaitTimeMillis);
            ret = mClipboardText;
        }

        return ret;
    }

    public String getCountryCode() {
        // Country of the default locale, not of the network or SIM; getMobileCountryCode gives the
        // network one.
        return Locale.getDefault().getCountry();
    }

    public String getDeviceId() {
        String ret = null;
        if (mActivity != null) {
            if (mTM == null) {
                mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // The TelephonyManager identifier getters need READ_PHONE_STATE at run time, which
            // requestPermission asks for. Returns null when there is no Activity.
            ret = mTM.getDeviceId();
        }

        return ret;
    }

    public String getDeviceSerial() {
        // Build constant turned into a String by concatenation.
        return "" + Build.SERIAL;
    }

    /**
     * Returns free bytes at path, or 0 on any failure. The long getters exist only from API 18,
     * and their absence on older devices raises NoSuchMethodError, which falls back to the int
     * getters. Both locals are long, so the product is computed in 64 bits: 1000 blocks of 4096
     * bytes gives 4,096,000.
     */
    public double getFreeDiskSpace(String path) {
        double retSize = 0;
        try {
            StatFs stat = new StatFs(path);
            long availableBlocks = 0;
            long blockSize = 0;
            try {
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } catch (NoSuchMethodError e) {
                // Long版が無い環境では旧APIで取得
                try {
                    availableBlocks = stat.getAvailableBlocks();
                    blockSize = stat.getBlockSize();
                } catch (NoSuchMethodError e2) {
                    availableBlocks = 0;
                    blockSize = 0;
                }
            }
            retSize = availableBlocks * blockSize;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unknown disk free space.", ex);
        }
        return retSize;
    }

    public String getIMEI() {
        String ret = null;
        if (mActivity != null) {
            if (mTM == null) {
                mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // Uses the same getDeviceId call as getDeviceId.
            ret = mTM.getDeviceId();
        }

        return ret;
    }

    public String getIMSI() {
        String ret = null;
        if (mActivity != null) {
            if (mTM == null) {
                mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // Subscriber id of the SIM; null when there is no Activity.
            ret = mTM.getSubscriberId();
        }

        return ret;
    }

    public String getInstallationUUID() {
        String ret = null;
        if (mActivity != null) {
            // The value comes from Identifier; null when there is no Activity.
            ret = Identifier.getInstallationUUID(mActivity);
        }
        return ret;
    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Turns a lookup failure or a null address into "", but still returns null when there is no
     * Activity.
     */
    public String getMacAddress() {
        String ret = null;

        if (mActivity != null) {
            if (mWM == null) {
                mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            }

            try {
                ret = mWM.getConnectionInfo().getMacAddress();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Could not get the MAC-ADDRESS.", ex);
                ret = null;
            }
            if (ret == null) {
                ret = "";
            }
        }

        return ret;
    }

    public String getMobileCountryCode() {
        String ret = null;
        if (mActivity != null) {
            if (mTM == null) {
                mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            ret = mTM.getNetworkCountryIso();
        }
        return ret;
    }

    public String getOSVersion() {
        return "" + Build.VERSION.RELEASE;
    }

    // 現状、実機ID(MAC)からオリジナルIDのをつくる
    public String getOriginalUniqueId() {
        String ret = null;
        if (mActivity != null) {
            if (mWM == null) {
                mWM = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
            }

            try {
                String mac = mWM.getConnectionInfo().getMacAddress();
                StringBuffer sb = new StringBuffer();
                sb.append(mac).append(OID_SALT);
                ret = md5(sb.toString().toLowerCase());
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Could not get the original identifier.", ex);
                ret = "";
            }
        }

        return ret;
    }

    public String getPackageName() {
        String ret = "";

        if (mActivity != null) {
            try {
                // Any failure leaves "". getPackageVersion relies on this value.
                ret = mActivity.getApplicationContext().getPackageName();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "getPackageName failed.", ex);
            }
        }

        return ret;
    }

    public String getPackageVersion() {
        String ret = "";

        if (mActivity != null) {
            try {
                // Looks up this app's own PackageInfo by name and returns versionName, or "" on
                // failure.
                PackageInfo info = mActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
                ret = info.versionName;
            } catch (Exception ex) {
                Log.e(LOG_TAG, "getPackageVersion failed.", ex);
            }
        }

        return ret;
    }

    public String getRemoteNotificationToken() {
        String ret = "";
        if (mActivity != null) {
            try {
                // Registration id kept by GCMUtil; "" when there is no Activity or the call
                // throws.
                ret = GCMUtil.getRegistrationId(mActivity.getApplicationContext());
            } catch (Exception ex) {
                Log.e(LOG_TAG, "getRemoteNotificationToken failed.", ex);
            }
        }

        return ret;
    }

    public String getSIMSerial() {
        String ret = null;
        if (mActivity != null) {
            if (mTM == null) {
                mTM = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // SIM serial number; null when there is no Activity.
            ret = mTM.getSimSerialNumber();
        }

        return ret;
    }

    public float getSignalStrength() {
        // Value collected by DiagnosticMonitor after registerDiagnostic.
        return DiagnosticMonitor.getSignalStrength();
    }

    public int getSignalType() {
        // Value collected by DiagnosticMonitor after registerDiagnostic.
        return DiagnosticMonitor.getSignalType();
    }

    public float getUsedMemory() {
        // Value collected by DiagnosticMonitor after registerDiagnostic.
        return DiagnosticMonitor.getUsedMemory();
    }

    /**
     * Android標準のシェア機能
     */
    public boolean invokeAndroidShareMessage(String chooserTitle, String subject, String message, String defaultpackage) {
        // Builds a text/plain ACTION_SEND and shows a chooser titled chooserTitle listing every
        // handler. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the share screen when the task is
        // reset from the launcher.
        final String MIME = "text/plain";
        boolean ret = false;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(MIME);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);

            ret = invokeChooser(intent, chooserTitle);

        } catch (Exception ex) {
            Log.e(LOG_TAG, "invokeAndroidShareMessage failed.", ex);
        }

        return ret;
    }

    /**
     * ストアを呼ぶ
     *
     * @param pPackageName パッケージ名
     */
    public boolean invokeStore(String pPackageName) {
        boolean ret = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pPackageName));
            ret = invokeApplication(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "invokeMarket failed.", ex);
        }

        return ret;
    }

    public boolean isAvailableRotation() {
        return isAvailableRotation(0);
    }

    /**
     * Reads the orientation lock on the UI thread and returns true when rotation is not locked.
     * The flag is reset to false before the wait, so a callback that does not finish in time also
     * gives true. Returns false when there is no Activity.
     */
    public boolean isAvailableRotation(long maxWaitTimeMillis) {
        boolean ret = false;

        if (mActivity != null) {

            BlockingOnUIRunnable blocking = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
                public void onRunOnUIThread(final Activity activity) {
                    try {
                        mScreenOrientationLocked = OrientationUtils.isLockedOrientaton(activity);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Could not get a screen orientation.", ex);
                        mScreenOrientationLocked = false;
                    }
                }
            });

            mScreenOrientationLocked = false;
            blocking.startOnUiAndWait(maxWaitTimeMillis);

            ret = !mScreenOrientationLocked;
        }

        return ret;
    }

    /**
     * 外部通知が有効か検知
     *
     * @return 許可されている ... true<br />
     * 許可されていない ... false<br />
     * それ以外 ... false<br />
     */
    public boolean isEnableRemoteNotification() {
        boolean ret = false;
        if (mActivity != null) {

            try {
                // Reads the preference written by enableRemoteNotification; failures and a missing
                // Activity give false.
                ret = GCMUtil.getDisplayDialog(mActivity.getApplicationContext());
            } catch (Exception ex) {
                Log.e(LOG_TAG, "isEnableRemoteNotification failed.", ex);
            }
        }

        return ret;
    }

    /**
     * アプリごとの設定画面を呼ぶ
     */
    public void openApplicationDetailsSettings() {
        try {
            // A null mActivity throws here, and the outer catch only logs it.
            Context cxt = mActivity.getApplicationContext();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI opens this app's own details screen in the system settings.
            intent.setData(Uri.fromParts("package", cxt.getPackageName(), null));
            if (!invokeApplication(intent)) {
                Log.i(LOG_TAG, "SETTING is not opened!");
            }
        } catch (Exception ex) {
            Log.i(LOG_TAG, "SETTING is failed!", ex);
        }
    }

    public void registerDiagnostic(final int waitTime) {
        // The Activity is captured now, so later setActivity calls do not change which Activity
        // the UI-thread task registers.
        final Activity activity = mActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DiagnosticMonitor.register(activity, null, waitTime);
            }
        });
    }

    public void registerMemoryStats(int waitTime) {
        // The null tag is passed on to MemoryMonitor; the overload below supplies one.
        MemoryMonitor.registerMemoryStats(mActivity, null, waitTime);
    }

    public void registerMemoryStats(String tag, int waitTime) {
        MemoryMonitor.registerMemoryStats(mActivity, tag, waitTime);
    }

    /**
     * The answer returns through handleRequestPermissionsResult under RC_REQUEST_PERMISSION, and
     * is sent to gameObject.callback as {"result":...}. The variants below differ only in the
     * permissions they request.
     */
    public void requestPermission(String gameObject, String callback) {
        permGameObject = gameObject;
        permCallback = callback;

        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
    }

    public void requestPermission_ACCESS_FINE_LOCATION(String gameObject, String callback) {
        permGameObject = gameObject;
        permCallback = callback;

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
    }

    public void requestPermission_GET_ACCOUNTS(String gameObject, String callback) {
        permGameObject = gameObject;
        permCallback = callback;

        String[] permissions = {Manifest.permission.GET_ACCOUNTS};
        ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
    }

    public void requestPermission_READ_PHONE_STATE(String gameObject, String callback) {
        permGameObject = gameObject;
        permCallback = callback;

        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
    }

    public void requestPermission_WRITE_EXTERNAL_STORAGE(String gameObject, String callback) {
        permGameObject = gameObject;
        permCallback = callback;

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(mActivity, permissions, RC_REQUEST_PERMISSION);
    }

    /**
     * インストール済のパッケージを実行する
     *
     * @param pPackageName パッケージ名
     * @param pClassName   クラス名（空の場合はパッケージの起動インテントを使う）
     * @return 実行できた場合について、true;実行できなかった場合について、false;
     */
    public boolean runInstalledPackage(String pPackageName, String pClassName) {
        boolean ret = false;

        if (mActivity != null) {
            try {
                Intent intent = null;

                Log.i(LOG_TAG, "runInstalledPackage packageName=" + pPackageName + "  className=" + pClassName);

                if (pClassName != null && !"".equals(pClassName)) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(pPackageName, pClassName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = mActivity.getPackageManager().getLaunchIntentForPackage(pPackageName);
                }

                mActivity.startActivity(intent);
                ret = true;

            } catch (Exception ex) {
                Log.e(LOG_TAG, "runInstalledPackage failed.", ex);
            }
        }

        return ret;
    }

    /**
     * ローカル通知設定
     *
     * @param localNotificationId ローカル通知ID
     * @param message             メッセージ本文
     * @param title               ローカルメッセージタイトル
     * @param seconds             何秒後に通知するか
     */
    public void scheduleLocalNotification(int localNotificationId, String message, String title, int seconds) {
        if (mActivity != null) {
            AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Context applicationContext = mActivity.getApplicationContext();
                Log.i(LOG_TAG, "scheduleLocalNotification  1 : ID = " + localNotificationId);
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTimeInMillis(System.currentTimeMillis());
                Log.i(LOG_TAG, "scheduleLocalNotification  2 : " + cal.getTimeInMillis());
                cal.add(Calendar.SECOND, seconds);
                Log.i(LOG_TAG, "scheduleLocalNotification  3 : [schedule] " + cal.getTimeInMillis());

                Intent intent = newScheduleLocalNotification(applicationContext, localNotificationId);

                intent.putExtra("LN_ID", localNotificationId);
                intent.putExtra("LN_Message", message);
                intent.putExtra("LN_Title", title);

                Log.i(LOG_TAG, "scheduleLocalNotification  4 ");
                //ここでアラームマネージャーにインテントを登録
                PendingIntent pi = PendingIntent.getBroadcast(
                        applicationContext,
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                Log.i(LOG_TAG, "scheduleLocalNotification  5 ");

                // Alarm 受け皿
                // ------------------------------------------------------------------------------------------------
                AlarmDatabase helper = new AlarmDatabase(applicationContext);
                try {
                    // 受け皿DBに挿入
                    helper.insertAlarm(localNotificationId, cal.getTimeInMillis());

                } finally {
                    helper.close();
                }

                Log.i(LOG_TAG, "scheduleLocalNotification  6 ");
                // AlarmManagerに登録
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

                Log.i(LOG_TAG, "scheduleLocalNotification  7 ");
            }
        }
    }

    /**
     * 明示的にアクティビティをセットする
     *
     * @param currentActivity アクティビティインスタンス
     */
    public void setActivity(Activity currentActivity) {
        Log.i(LOG_TAG, "setActivity currentActivity=" + ((currentActivity == null) ? "(null)" : currentActivity.toString()));
        // Does not clear the cached service handles, which keep the earlier Activity.
        mActivity = currentActivity;
    }

    public void setClipboardText(String text) {
        // A wait of 0 is passed to BlockingOnUIRunnable.
        setClipboardText(text, 0);
    }

    /**
     * Writes the clipboard on the UI thread, with null mapped to "" and the text used as both clip
     * label and content. Exceptions are swallowed, so the caller gets no sign of failure. Does
     * nothing when there is no Activity.
     */
    public void setClipboardText(final String text, long maxWaitTimeMillis) {
        if (mActivity != null) {

            BlockingOnUIRunnable blocking = new BlockingOnUIRunnable(mActivity, new BlockingOnUIRunnableListener() {
                public void onRunOnUIThread(final Activity activity) {
                    Log.i(LOG_TAG, "setClipboardText");

                    try {
                        String s = (text == null || "".equals(text)) ? "" : text;
                        Log.i(LOG_TAG, "setClipboardText 1: " + s);
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData myclip = ClipData.newPlainText(s, s);
                        Log.i(LOG_TAG, "setClipboardText 2: " + myclip);
                        clipboard.setPrimaryClip(myclip);
                    } catch (Exception ignore) {
                    }


                }
            });

            mClipboardText = "";
            blocking.startOnUiAndWait(maxWaitTimeMillis);

        }
    }

    /**
     * プラグイン設定
     *
     * @param gameObject ユニティオブジェクト
     * @param callback   ユニティファンクション
     * @return
     */
    public boolean setup(String gameObject, String callback) {
        // Order matters: the exception handler is installed first, then the native side learns the
        // game object name, and only then is callback sent an empty message as acknowledgement. A
        // null or empty gameObject becomes "". Returns true whether or not the Unity message
        // succeeds.
        Log.i(LOG_TAG, "setup gameObject=" + gameObject + "  callback=" + callback);
        Thread.setDefaultUncaughtExceptionHandler(this);

        gameObject = (gameObject == null || "".equals(gameObject)) ? "" : gameObject;

        nativeSetup(gameObject);

        try {
            UnityPlayer.UnitySendMessage(gameObject, callback, "");
        } catch (Exception ignore) {
        }


        return true;
    }

    /**
     * Returns true when the system advises explaining fine location before asking again. It does
     * not test mActivity for null.
     */
    public boolean shouldShowRequestPermissionRationale_ACCESS_FINE_LOCATION() {
        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 1");

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale called - 2");
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 3");

        return false;
    }

    /**
     * Same check for GET_ACCOUNTS.
     */
    public boolean shouldShowRequestPermissionRationale_GET_ACCOUNTS() {
        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 1");

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale called - 2");
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.GET_ACCOUNTS)) {
            return true;
        }

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 3");

        return false;
    }

    /**
     * Same check for READ_PHONE_STATE.
     */
    public boolean shouldShowRequestPermissionRationale_READ_PHONE_STATE() {
        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 1");

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale called - 2");
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE)) {
            return true;
        }

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 3");

        return false;
    }

    /**
     * Same check for WRITE_EXTERNAL_STORAGE.
     */
    public boolean shouldShowRequestPermissionRationale_WRITE_EXTERNAL_STORAGE() {
        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 1");

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale called - 2");
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }

        Log.w(LOG_TAG, "shouldShowRequestPermissionRationale - 3");

        return false;
    }

    public void showMemoryStats() {
        // Passes the current Activity to MemoryMonitor.
        MemoryMonitor.showMemoryStats(mActivity);
    }

    /**
     * LINEシェア
     *
     * @param pTitle          未使用
     * @param pText           未使用
     * @param pImagePathOrUrl ローカルで保存しているパス（データのスキームを含む）もしくはURL
     */
    public boolean snsInvokeLINEWithImage(String pTitle, String pText, String pImagePathOrUrl) {
        try {
            Intent intent = Intent.parseUri("line://msg/image/" + pImagePathOrUrl, Intent.URI_INTENT_SCHEME);
            if (!invokeApplication(intent)) {
                Log.i(LOG_TAG, "LINE(" + PACKAGE_LINE + ") is not opened!");
                return invokeStore(PACKAGE_LINE);
            }
            return true;

        } catch (Exception ex) {
            Log.e(LOG_TAG, "snsInvokeLINEWithImage failed.", ex);
        }

        return false;
    }

    /**
     * LINEシェア
     *
     * @param pTitle     未使用
     * @param pUrlString 共有したい文字列（URLも含めたい場合は含めておくこと）
     * @param pImageUrl  未使用
     */
    public boolean snsInvokeLINEWithMessage(String pTitle, String pUrlString, String pImageUrl) {
        try {
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". If no app opens it, the
            // store page for PACKAGE_LINE is opened, and that result is returned.
            Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(pUrlString, "utf-8"));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            if (!invokeApplication(intent)) {
                Log.i(LOG_TAG, "LINE(" + PACKAGE_LINE + ") is not opened!");
                return invokeStore(PACKAGE_LINE);
            }
            return true;

        } catch (Exception ex) {
            Log.e(LOG_TAG, "snsInvokeLINEWithMessage failed.", ex);
        }

        return false;
    }

    /**
     * めーるーシェア
     *
     * @param pTitle 件名
     * @param pText  本文
     * @param pUrl   添付ファイルのパス（file://）もしくはURL
     */
    public boolean snsInvokeMailWithMessageAndImage(String pTitle, String pText, String pUrl) {
        try {

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Grants the receiving app read access to the attached content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final String[] recipients = new String[] {""};
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage title=" + pTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, pTitle);
            Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage message=" + pText);
            intent.putExtra(Intent.EXTRA_TEXT, pText);
            Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage imageUrl=" + pUrl);

            boolean isAttached = false;
            if (pUrl != null && !"".equals(pUrl)) {

                // 添付ファイル
                // ----------------------------------------------------------------------------
                if (pUrl.startsWith(SCHEME_FILE)) {
                    String path = pUrl.substring(SCHEME_FILE.length());
                    Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage localPath=" + path);
                    try {
                        if (path != null && !"".equals(path)) {
                            File file = new File(path);
                            if (file != null && file.exists()) {
                                intent.setType("application/image");
                                isAttached = true;
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                            }
                        }
                    } catch (Exception ignore) {
                        isAttached = false;
                    }
                }

                // 添付ファイルではなかった場合
                // ----------------------------------------------------------------------------
                if (!isAttached) {
                    intent.setType("application/image");
                    isAttached = true;
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(pUrl));
                }
            }


            if (!isAttached) {
                // 普通の文字列
                // ----------------------------------------------------------------------------
                intent.setType("text/plain");

            }

            // シェア呼び出し
            // ----------------------------------------------------------------------------
            return invokeApplication(intent);

        } catch (Exception ex) {
            Log.e(LOG_TAG, "snsInvokeMailWithMessageAndImage failed.", ex);
        }
        return false;
    }

    public boolean snsInvokeSMSWithMessage(String pTitle, String pText, String pUrl) {
        boolean ret = false;

        try {
            // Opens the SMS composer through the vnd.android-dir/mms-sms type with pText as
            // sms_body. pTitle and pUrl are not read.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", pText);
            intent.setType("vnd.android-dir/mms-sms");

            ret = invokeApplication(intent);

        } catch (Exception ex) {
            Log.e(LOG_TAG, "snsInvokeSMSWithMessage failed.", ex);
        }

        return ret;
    }

    /**
     * ツイッターシェア
     *
     * @param pTitle 未使用
     * @param pText  投稿する文字列
     * @param pUrl   未使用
     */
    public boolean snsInvokeTwitterWithMessage(String pTitle, String pText, String pUrl) {
        try {
            Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(pText, "utf-8"));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            if (!invokeApplication(intent)) {
                Log.i(LOG_TAG, "Twitter(" + PACKAGE_TWITTER + ") is not opened!");
                return invokeStore(PACKAGE_TWITTER);
            }
            return true;

        } catch (Exception ex) {
            Log.e(LOG_TAG, "snsInvokeTwitterWithMessage failed.", ex);
        }

        return false;
    }

    /**
     * わざと例外落とす(テスト用)
     * @throws Exception
     */
    public void throwRuntimeException() throws Exception {

        // Test crash: dummyCrash makes uncaughtException rethrow. The default handler is cleared
        // so this class's logging handler does not absorb the crash. A throwing task is posted to
        // the UI thread, and then the calling thread throws as well.
        Log.i(LOG_TAG, "throwRuntimeException");
        dummyCrash = true;

        // 先にスレッド例外ハンドラを無効化
        Thread.setDefaultUncaughtExceptionHandler(null);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(LOG_TAG, "throwRuntimeException @ Ui Thread");

                // 先にスレッド例外ハンドラを無効化
                Thread.setDefaultUncaughtExceptionHandler(null);

                throw new RuntimeException("BIJUnity_throwRuntimeException @ UiThread");
            }
        });

        throw new RuntimeException("BIJUnity_throwRuntimeException");
    }

    /**
     * Once setup has installed this object, it replaces the earlier default handler, which is then
     * not called. Normally it only logs, and the failing thread ends. With dummyCrash set, the
     * exception is rethrown wrapped in a RuntimeException.
     */
    public void uncaughtException(Thread th, Throwable ex) {
        Log.e(LOG_TAG, "!!!!! uncaughtException !!!!! " + th.getName() + " @ " + th.getId(), ex);

        if (dummyCrash) {
            // わざと
            throw new RuntimeException(ex);
        }

    }

    /**
     * 関連ステートの記録を終わらせる
     */
    public void unregisterDiagnostic() {
        // The Activity is captured at call time, as in registerDiagnostic; a null mActivity throws
        // here.
        final Activity activity = mActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DiagnosticMonitor.unregister(activity);
            }
        });
    }

    /**
     * メモリーモニタを終わらせる
     */
    public void unregisterMemoryStats() {
        // Undoes registerMemoryStats for the current Activity.
        MemoryMonitor.unregisterMemoryStats(mActivity);
    }

    public void vibrate(long milliseconds) {
        if (mActivity != null) {
            if (mVS == null) {
                mVS = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // Cancelling first makes the new duration replace a vibration already running instead
            // of overlapping it.
            mVS.cancel();
            mVS.vibrate(milliseconds);
        }
    }

    /**
     * フォトアルバムに保存する
     *
     * @param localPath  ローカルパス もしくは ファイルスキームローカルパス
     * @param gameObject 結果を通知するユニティオブジェクト
     * @param callback   結果を通知するユニティファンクション
     * @return 保存を開始できた場合 ... true;<br />
     * 保存できなかった場合 ... false;
     */
    public boolean writeToPhotoAlbumAsync(final String localPath, final String gameObject, final String callback) {
        try {
            String path = localPath;

            // 保存対象のパスチェック
            // ----------------------------------------------------------------------------
            if (path != null && !"".equals(path)) {

                if (path.startsWith(SCHEME_FILE)) {
                    path = path.substring(SCHEME_FILE.length());
                }

                Log.i(LOG_TAG, "writeToPhotoAlbumAsync localPath=" + path);
                if (path != null && !"".equals(path)) {
                    try {
                        File file = new File(path);
                        if (file != null && file.exists()) {
                            // ここに来た場合OK
                        }
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown path.", ex);
                    }
                }
            }

            // 保存対象のチェック
            // ----------------------------------------------------------------------------
            File srcFile = new File(path);
            // This is the real existence check; a null path throws here and the outer catch
            // returns false.
            if (!srcFile.isFile()) {
                Log.w(LOG_TAG, "writeToPhotoAlbumAsync not found: " + localPath);
                return false;
            }

            // ファイルコピー
            // ----------------------------------------------------------------------------
            final Context cxt = mActivity;
            File dstDir = null;
            File dstFile = null;
            String errorMessage = null;

            try {
                srcFile = new File(path);
                dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dstFile = new File(dstDir, srcFile.getName());
                Log.i(LOG_TAG, "writeToPhotoAlbumAsync copy to: " + dstFile.getAbsolutePath());
                copyFile(srcFile, dstFile);

            } catch (Exception ex) {
                Log.w(LOG_TAG, "writeToPhotoAlbumAsync copy failed.", ex);
                errorMessage = ex.toString();
            }

            // ファイルスキャン
            // ----------------------------------------------------------------------------
            if (errorMessage != null && (dstFile == null || !dstFile.isFile())) {
                errorMessage = "writeToPhotoAlbumAsync copy failed: " + dstFile;
            }

            if (errorMessage != null && !"".equals(errorMessage)) {
                return false;

            } else {

                // The scan registers the copy with the media store so gallery apps can see it. The
                // listener runs later on a thread of the scanner connection, and it is the only
                // path that reports back to Unity.
                MediaScannerConnection.scanFile(cxt, new String[] {dstFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(LOG_TAG, "writeToPhotoAlbumAsync file saved: " + path + "  uri=" + uri);

                        String errorMessage = "";
                        try {
                            if (uri == null || "".equals(uri)) {
                                errorMessage = "Scan failed at: " + path;
                            }
                        } catch (Exception ex) {
                            errorMessage = ex.toString();
                        }

                        UnityPlayer.UnitySendMessage(gameObject, callback, errorMessage);
                    }
                });

                return true;
            }

        } catch (Exception ex) {
            Log.w(LOG_TAG, "writeToPhotoAlbumAsync unknown error.", ex);
        }

        return false;
    }


}
