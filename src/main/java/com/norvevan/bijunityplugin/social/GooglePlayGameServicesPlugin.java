/*
 * Connects Unity game code to Google Play Games Services on Android through one shared instance
 * that holds a single GoogleApiClient. setup builds that client on the UI thread, and the public
 * calls (sign-in, achievements, player loading, sign-out, token and reset requests) check it
 * before acting. Results go back to a named Unity object through UnitySendMessage, using callback
 * names that start with _PluginCB_. The field mConnectState tells onConnected and
 * onConnectionFailed whether a connect came from sign-in, from an achievements re-show or from an
 * automatic start. The three sign-in flags allow one failure resolution, whose outcome returns
 * through onActivityResult. Token calls trade a server auth code for an OAuth token over HTTP and
 * use it to reset achievements.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connection events from the GoogleApiClient it builds and activity lifecycle and result
 * events through SocialPlugin, so all state below is shared between those callbacks and the
 * Unity-facing calls.
 */
public class GooglePlayGameServicesPlugin
		implements SocialPlugin, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	// Google Play Game Servicesリクエストコード: サインイン待ち用
	final static int REQUEST_SIGN_IN = 630;
	// Google Play Game Servicesリクエストコード: 実績ビュー用
	final static int REQUEST_ACHIEVEMENTS = 631;
	// Games管理APIのURI
	final static String GAMES_API_URI = "https://www.googleapis.com/games/v1management";
	// GamesのOAuthスコープ
	final static String GAMES_SCOPE_URI = "https://www.googleapis.com/auth/games";
	// ログ出力用タグ
	private final static String LOG_TAG = "GooglePlayGameServicesPlugin";
	// GooglePlayGameServicesPluginのインスタンス
	private static GooglePlayGameServicesPlugin mInstance = null;

	// ログを有効にするか
	private static boolean enableLog = true;
	// 詳細なログを有効にするか
	private static boolean enableVerbose = true;

	// 使用中のアクティビティ
	private Activity mActivity = null;
	// 使用中のAPIクライアント
	private volatile GoogleApiClient mGoogleApiClient = null;
	// このクラスが初期化済みかどうか
	private boolean mInitialized = false;
	// コールバック先のUnity側オブジェクト名
	private String mGameObject = null;
	// ゲームID
	private String mAppId = null;
	// 端末側用のクライアントID
	private String mClientId = null;
	// サーバ認可用のクライアントID
	private String mServerClientId = null;
	// サーバ認可用のシークレットID
	private String mServerClientSecret = null;
	// 自動接続を有効にするかどうか
	private boolean mAutoConnect = false;

	// サインインのリトライ関連
	private boolean mSignInClicked = false;
	/**
	 * Set true just before a resolution activity is launched and cleared by
	 * onActivityResult(REQUEST_SIGN_IN) or by a failed launch; while true, any further connection
	 * failure is reported to Unity instead of being resolved again.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Copied from mAutoConnect by setup and by every connect call; onConnectionFailed clears it
	 * after the first resolution attempt, and onStart/onStop only reconnect or disconnect while it
	 * is still true.
	 */
	private boolean mAutoStartSignInflow = true;

	/**
	 * Picks which Unity callback onConnected and notifyConnectionFailed send; NONE makes both of
	 * them silent.
	 */
	private ConnectState mConnectState = ConnectState.SIGN_IN;

	/**
	 * Wall-clock milliseconds of the last achievements-screen launch, and the re-show round that
	 * launch belongs to (0 from the public showAchievements, one more for each reconnect in
	 * onConnected); onAchievements reads both.
	 */
	public long mAchievementTime = 0;
	public int mAchievementRetry = 0;

	/**
	 * Milliseconds, applied to both connect and read on every HttpURLConnection below.
	 */
	private static final int READ_TIMEOUT = 3000;
	private static final int CONNECT_TIMEOUT = 3000;

	/**
	 * Body of the achievements success callback, telling Unity whether the player was signed out
	 * while the screen was open.
	 */
	private static final String JSON_LOGOUT_TRUE = "{\"logout\":true}";
	private static final String JSON_LOGOUT_FALSE = "{\"logout\":false}";


	/**
	 * The client stays null here; it is created only by setup, so isInitialized is false until
	 * then.
	 */
	private GooglePlayGameServicesPlugin(Activity activity)
	{
		this.mActivity = activity;
		this.mGoogleApiClient = null;
		this.mInitialized = false;
	}


	/**
	 * Sends to mGameObject, which is null until setup has stored it.
	 */
	private void UnityCallback(String callbackName, String json)
	{
		debugLog("UnityCallback cb[" + callbackName + "] message[" + json + "]");
		UnityPlayer.UnitySendMessage(this.mGameObject, callbackName, json);
	}

	/**
	 * NONE is used for silent automatic connects, SIGN_IN for explicit ones and ACHIEVEMENTS for
	 * reconnecting to show the achievements screen again.
	 */
	enum ConnectState {
		NONE,
		SIGN_IN,
		ACHIEVEMENTS
	}

	private void connect()
	{
		connect(ConnectState.SIGN_IN);
	}

	/**
	 * Resets the retry flags so that onConnectionFailed may try exactly one resolution for this
	 * attempt, and records the state that onConnected will act on. The client must already exist;
	 * public callers check isInitialized first. Callbacks are registered only when absent, because
	 * setup's builder has already added them and repeated connects should not add them again.
	 */
	private void connect(ConnectState state)
	{
		this.mSignInClicked 		 = true;
		this.mAutoStartSignInflow 	 = this.mAutoConnect;
		this.mResolvingConnectionFailure = false;
		this.mConnectState = state;

		if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
			debugLog("connect : register callbacks.");
			mGoogleApiClient.registerConnectionCallbacks(this);
		}

		if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
			debugLog("connect : register failed listener.");
			mGoogleApiClient.registerConnectionFailedListener(this);
		}
		debugLog("connect : " + state);

		this.mGoogleApiClient.connect();
	}


	/**
	 * Throwables from logging are swallowed so a log call can never break the caller; enableLog
	 * turns all output off.
	 */
	private static void debugLog(String message)
	{
		if (!enableLog) return;
		try {
			Log.i(LOG_TAG, message);
		} catch (Throwable th) {
			// no op.
		}
	}


	/**
	 * The stack trace is appended only when enableVerbose is set and an exception was given;
	 * otherwise only the message is logged.
	 */
	private static void debugLog(String message, Throwable e)
	{
		if (!enableLog) return;
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(message);

			if (enableVerbose && e != null) {
				StringWriter sw=null;
				PrintWriter pw=null;
				try {
					sw=new StringWriter(1024);
					pw=new PrintWriter(sw);
					e.printStackTrace(pw);
					buf.append("\n").append(sw.toString());
				} catch (Exception ex) {
					// no op.
				} finally {
					if (pw!=null) try { pw.close(); } catch (Exception ex) {}
					if (sw!=null) try { sw.close(); } catch (Exception ex) {}
				}
			}

			Log.i(LOG_TAG, buf.toString());
		} catch (Throwable th) {
			// no op.
		}
	}


	/**
	 * Sends the result's toString, or an empty string when there is no result, as for the
	 * current-player path.
	 */
	private void failLoadPlayer(Players.LoadPlayersResult resultOrNull)
	{
		debugLog("failLoadPlayer : " + resultOrNull);
		UnityCallback("_PluginCB_onLoadPlayerFailed",
				(resultOrNull != null) ? resultOrNull.toString() : "");
	}


	private GoogleApiClient getApiClient()
	{
		return this.mGoogleApiClient;
	}

	// アクセストークンを検証し、アプリ上のプレイヤーIDを取得する
	private String getAppPlayerId(
			String appId,
			String accessToken
	) throws Exception {
		HttpURLConnection conn = null;
		InputStreamReader isr=null;
		BufferedReader br=null;
		StringBuilder sb;
		String line;
		String ret = "";
		final String API_URL = "https://www.googleapis.com/games/v1/applications/";


		// Builds .../applications/{appId}/verify/?access_token={token} and POSTs it with no body.
		StringBuilder builder = new StringBuilder();
		builder.append(API_URL);
		builder.append( appId );
		builder.append("/verify/");

		String url = builder.toString();

		builder = new StringBuilder();
		builder.append("?access_token=" + accessToken);

		url = url + builder.toString();
		URL webapi = new URL(url);
		conn = (HttpURLConnection) webapi.openConnection();

		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// getResponseCode sends the request. On an error status getInputStream throws, the catch
		// below leaves ret as "", and the JSON parse then fails, so the method returns "" rather
		// than throwing.
		int responseCode = conn.getResponseCode();
		debugLog("GoogleApi: " + API_URL + appId + "/verify/ => " + responseCode);
		try {
			sb = new StringBuilder();
			InputStream is;
			if ((is = conn.getInputStream()) != null) {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					sb.append(String.format("%s%s", line, "\r\n"));
				}
			}
			ret = sb.toString();
		} catch (Exception ex) {
			debugLog("getAccessToken unknown error.", ex);
		} finally {
			if (br!=null) try { br.close(); } catch (IOException ex) {}
			if (isr!=null) try { isr.close(); } catch (IOException ex) {}
			if (conn!=null) try { conn.disconnect(); } catch (Exception ex) {}
		}

		debugLog("getAccessToken = " + ret);
		String playerId;

		// A reply without player_id also throws JSONException from getString and gives "".
		try {
			JSONObject json = new JSONObject(ret);
			playerId = json.getString("player_id");
		} catch (JSONException ex) {
			debugLog("getAccessToken : verification failed. invalid json result.", ex);
			playerId = "";
		}
		return playerId;
	}

	/**
	 * await blocks the calling thread until the server auth code request finishes; a non-success
	 * status gives "" instead of a code.
	 */
	private String getAuthCode(GoogleApiClient apiClient, String serverClientId) throws Exception
	{
		Games.GetServerAuthCodeResult serverAuthResult =
				Games.getGamesServerAuthCode(apiClient, serverClientId)
						.await();

		if (!serverAuthResult.getStatus().isSuccess()) {
			debugLog("getAccessToken : failed to get the server auth code. [" +
					serverAuthResult.getStatus().getStatusMessage() +
					"] " + serverAuthResult.getStatus().getStatusMessage() + "" +
					"  at [" + this.mServerClientId + "]");
			return "";
		}

		return serverAuthResult.getCode();
	}

	/**
	 * Synchronized lazy creation: the Activity argument matters only on the first call, and later
	 * calls just log it.
	 */
	public static synchronized GooglePlayGameServicesPlugin getInstance(Activity currentActivity)
	{
		debugLog("GPGSPlugin.getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		if (mInstance == null) {
			mInstance = new GooglePlayGameServicesPlugin(currentActivity);
		}
		return mInstance;
	}

	// サーバ認可コードから OAuth アクセストークンを取得する
	private String getOAuthAccessToken(
			String clientId,
			String clientSecret,
			String code
	) throws Exception {
		HttpURLConnection conn = null;
		DataOutputStream dos;
		InputStreamReader isr=null;
		BufferedReader br=null;
		StringBuilder sb;
		String line;
		String ret = "";
		final String API_URL = "https://www.googleapis.com/oauth2/v4/token";

		URL webapi = new URL(API_URL);
		conn = (HttpURLConnection) webapi.openConnection();

		conn.setDoInput(true);
		conn.setDoOutput(true);

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);

		// Form body with client_id, client_secret, code and grant_type=authorization_code, the
		// fields needed to trade a server auth code for a token.
		StringBuilder builder = new StringBuilder();
		builder.append("client_id=" + clientId);
		builder.append("&client_secret=" + clientSecret);
		builder.append("&code=" + code);
		builder.append("&grant_type=" + "authorization_code");

		// Content-Length is the byte count of the UTF-8 encoding, which can differ from the
		// character count.
		byte[] data = builder.toString().getBytes("UTF-8");
		int dataLength = data.length;

		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Content-Length", Integer.toString(dataLength));

		// A write failure is only logged; the following getResponseCode then reports or throws,
		// and any exception from it reaches getAccessToken, which returns "".
		try {
			dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data);
			dos.flush();
		} catch (Exception ex) {
			debugLog("getAccessToken request error.", ex);
		}
		int responseCode = conn.getResponseCode();
		debugLog("GoogleApi: " + webapi.toString() + " => " + responseCode);
		try {
			sb = new StringBuilder();
			InputStream is;
			if ((is = conn.getInputStream()) != null) {
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					sb.append(String.format("%s%s", line, "\r\n"));
				}
			}
			ret = sb.toString();
		} catch (Exception ex) {
			debugLog("getAccessToken unknown error.", ex);
		} finally {
			if (br!=null) try { br.close(); } catch (IOException ex) {}
			if (isr!=null) try { isr.close(); } catch (IOException ex) {}
			if (conn!=null) try { conn.disconnect(); } catch (Exception ex) {}
		}

		// Only the length is logged, so the token text never reaches the log.
		debugLog("getAccessToken : response received (" + ret.length() + " chars).");
		String accessToken;

		// A reply without access_token (for example an error object) gives "".
		try {
			JSONObject json = new JSONObject(ret);
			accessToken = json.getString("access_token");
		} catch (JSONException ex) {
			debugLog("getAccessToken : invalid json result.", ex);
			accessToken = "";
		}
		return accessToken;
	}


	/**
	 * With the one-argument form a cancelled screen counts as success: RESULT_CANCELED (0) gives
	 * true, RESULT_OK (-1) gives true, and 10003 gives false.
	 */
	private boolean isActivityResultSuccess(int resultCode)
	{
		return isActivityResultSuccess(resultCode, true);
	}

	private boolean isActivityResultSuccess(int resultCode, boolean defaultValue)
	{
		boolean success;
		switch (resultCode) {
			case Activity.RESULT_CANCELED:
				success = defaultValue;
				break;
			// Games のエラー系リザルトコード
			case 10001:
			case 10002:
			case 10003:
			case 10004:
			case 10005:
			case 10006:
			case 10007:
			case 10008:
				success = false;
				break;
			default:
				success = true;
		}
		return success;
	}

	/**
	 * True for null, for "" and for any object whose toString is empty.
	 */
	private static boolean isEmpty(Object val)
	{
		return "".equals(toSS(val));
	}

	/**
	 * Both conditions are needed because setup's UI-thread task assigns the client before it sets
	 * mInitialized.
	 */
	private boolean isInitialized()
	{
		return this.mInitialized && (this.mGoogleApiClient != null);
	}

	/**
	 * NONE returns without a callback, so automatic connects from onStart never report failures to
	 * Unity.
	 */
	private void notifyConnectionFailed(String msg)
	{
		switch (this.mConnectState) {
			case ACHIEVEMENTS:
				UnityCallback("_PluginCB_onAchievemtnsFailed", msg);
				break;
			case NONE:
				return;
			case SIGN_IN:
			default:
				UnityCallback("_PluginCB_onSignInFailed", msg);
				break;
		}
	}

	// リザルトコード 10001 が返った場合はサインアウトし、表示から2秒を超えていればログアウト扱いで成功を通知する。
	// 2秒以内であれば再接続して実績を再表示する(mAchievementRetry が 1 を超えていたら失敗とする)。
	private void onAchievements(int resultCode, Intent data)
	{
		debugLog("onAchievemtns : " + resultCode + " intent[" + data + "]");

		// Example: screen launched 2500 ms ago gives success with logout true. At 800 ms with
		// retry 0 the plugin reconnects, and onConnected re-shows with retry 1. Another quick
		// 10001 at retry 1 still reconnects (1 > 1 is false) and re-shows with retry 2. A third
		// quick one fails, so there are at most two re-shows.
		if (resultCode == 10001) {
			// Forced sign-out disconnects at once, so the connect below starts from a disconnected
			// client.
			signOut(true);
			final long elapsed = System.currentTimeMillis() - this.mAchievementTime;
			debugLog("onAchievemtns: process=" + elapsed + " msec.");
			if (elapsed > 2000) {
				UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_TRUE);
			} else if (this.mAchievementRetry > 1) {
				debugLog("re-show achievemtns retry out: " + this.mAchievementRetry);
				UnityCallback("_PluginCB_onAchievemtnsFailed", "");
			} else {
				debugLog("connect to re-show achievemtns.");
				// The 500 ms sleep runs on the UI thread before connect, and connect records
				// ACHIEVEMENTS so onConnected re-shows the screen.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
							connect(ConnectState.ACHIEVEMENTS);
						} catch (InterruptedException e) {
							UnityCallback("_PluginCB_onAchievemtnsFailed", "");
						}
					}
				});
			}
		} else if (isActivityResultSuccess(resultCode)) {
			UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_FALSE);
		} else {
			UnityCallback("_PluginCB_onAchievemtnsFailed", "");
		}
	}

	/**
	 * The app id comes from the argument, or else from the manifest meta-data, and a
	 * RuntimeException is thrown when neither supplies one. The client id defaults to appId +
	 * ".apps.googleusercontent.com". The server id and secret are kept only as a non-empty pair;
	 * otherwise both become null.
	 */
	private void setupClientId(String appId, String clientId, String serverClientId, String serverClientSecret)
	{
		if (appId != null && !"".equals(appId)) {
			this.mAppId = appId;
		} else {
			try {
				Activity activity = this.mActivity;
				// When the manifest has no meta-data bundle, ai.metaData is null; the
				// NullPointerException is caught and mAppId becomes null, which then raises the
				// exception below.
				ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				String value = ai.metaData.getString("com.google.android.gms.games.APP_ID");
				if (value==null || "".equals(value)) {
					// NOP
				} else {
					this.mAppId = value;
				}
			} catch (Exception e) {
				debugLog("Unknown App id.");
				this.mAppId = null;
			}
		}
		if (this.mAppId == null || "".equals(this.mAppId)) {
			throw new RuntimeException("Not specified GPGS application ID.");
		}
		if (clientId != null && !"".equals(clientId)) {
			this.mClientId = clientId;
		} else {
			this.mClientId = this.mAppId + ".apps.googleusercontent.com";
		}
		if (serverClientId==null || "".equals(serverClientId) || serverClientSecret==null || "".equals(serverClientSecret)) {
			// invalid server OAuth parameter.
			this.mServerClientId = null;
			this.mServerClientSecret = null;
		} else {
			this.mServerClientId = serverClientId;
			this.mServerClientSecret = serverClientSecret;
		}
	}


	/**
	 * Returns true only when the activity was launched; the outcome arrives later through
	 * onActivityResult with REQUEST_ACHIEVEMENTS. Time and retry are stored before the launch so
	 * that onAchievements can measure elapsed time and limit re-shows.
	 */
	private boolean showAchievements(int retry)
	{
		boolean ret = false;
		debugLog("showAchievements : " + isInitialized());
		if (!isInitialized()) {
			debugLog("showAchievements not initialized.");
		} else {
			GoogleApiClient apiClient = getApiClient();
			debugLog("showAchievements : isConnected[" + apiClient.isConnected() + "] isConnecting[" + apiClient.isConnecting() + "]");
			if (!apiClient.isConnected()) {
				debugLog("showAchievements not connected.");
			} else {
				try {
					this.mAchievementTime  = System.currentTimeMillis();
					this.mAchievementRetry = retry;
					final Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
					mActivity.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
					ret = true;
				} catch (Exception e) {
					debugLog("showAchievements failed: Unknown error: " + e.getMessage(), e);
				}
			}
		}
		return ret;
	}

	/**
	 * Falls back to the failure callback when toJSON gives null, so Unity always gets exactly one
	 * of the two callbacks.
	 */
	private void succeedLoadPlayer(Players.LoadPlayersResult result, Player player)
	{
		debugLog("succeedLoadPlayer : " + (player==null?"(null)":player.toString()));
		JSONObject json = toJSON(player);
		if (json == null) {
			failLoadPlayer(result);
		} else {
			UnityCallback("_PluginCB_onLoadPlayerSucceeded", json.toString());
		}
	}


	/**
	 * Builds {id, name, gender}, where gender is always the literal "unknown"; it gives null for a
	 * null player or when put fails.
	 */
	private JSONObject toJSON(Player player)
	{
		JSONObject json = null;
		try {
			if (player==null) {
				debugLog("toJSON : player is null.");
			} else {
				String personId = player.getPlayerId();
				String personName = player.getDisplayName();
				json = new JSONObject();
				json.put("id", personId);
				json.put("name", personName);
				json.put("gender", "unknown");
			}
		} catch (Exception ex) {
			json = null;
			debugLog("toJSON: player json error. " + ex.getMessage());
		}

		return json;
	}

	/**
	 * Maps null to "" so that isEmpty can compare with a single equals.
	 */
	private static String toSS(Object val)
	{
		return (val == null) ? "" : val.toString();
	}


	/**
	 * When not initialized, the failure is still sent from a UI-thread task after a 500 ms sleep,
	 * so Unity gets it asynchronously, as it gets the connect results.
	 */
	public void authenticate()
	{
		if (!isInitialized()) {
			debugLog("authenticate not initialized.");
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// no op.
					}
					UnityCallback("_PluginCB_onSignInFailed", "Must be initialized at first.");
				}
			});
		} else {
			debugLog("authenticate");
			connect();
		}
	}


	/**
	 * Both flags are static, so they affect every debugLog call in the process.
	 */
	public void enableLogging(boolean enabled, boolean enabledVerbose)
	{
		enableLog = enabled;
		enableVerbose = enabledVerbose;
	}


	public String getAccessToken(String scope)
	{
		return getAccessToken(new String[] { scope });
	}


	/**
	 * Runs the whole chain on the calling thread: a blocking server auth code request, then an
	 * HTTP token exchange using the stored server id and secret. Every failure, including a
	 * disconnected client or an exception, gives "", so callers test only for emptiness.
	 */
	public String getAccessToken(String[] scopes)
	{
		if (scopes == null || scopes.length < 1) {
			debugLog("getAccessToken invalid arguments: scopes");
			return "";
		}
		if (!isInitialized()) {
			debugLog("getAccessToken not initialized.");
			return "";
		}

		GoogleApiClient apiClient = getApiClient();
		if (!apiClient.isConnected()) {
			debugLog("getAccessToken not connected.");
			return "";
		}

		String accessToken;
		try {

			String serverAuthCode = getAuthCode(apiClient, this.mServerClientId);
			if (serverAuthCode == null || "".equals(serverAuthCode)) {
				debugLog("getAccessToken : device code is empty.");
				return "";
			}
			accessToken = getOAuthAccessToken(this.mServerClientId, this.mServerClientSecret, serverAuthCode);
			if (accessToken == null || "".equals(accessToken)) {
				debugLog("getAccessToken : OAuth access token is empty.");
				return "";
			}
		} catch (Exception e) {
			debugLog("getAccessToken : unknown error occured.", e);
			return "";
		}

		debugLog("getAccessToken : accessToken obtained.");
		return accessToken;
	}


	/**
	 * Three seconds, used as the timeout of the PendingResult callbacks in loadPlayer and signOut;
	 * these are protected, so a subclass can change them.
	 */
	protected long getGoogleApiTimeout()
	{
		return 3L;
	}

	protected TimeUnit getGoogleApiTimeoutUnit()
	{
		return TimeUnit.SECONDS;
	}


	/**
	 * True means the increment request was issued to the client, not that it was confirmed; the
	 * returned PendingResult is not observed.
	 */
	public boolean incrementAchievement(String achievementId, int step)
	{
		boolean ret = false;
		debugLog("incrementAchievement achievementId[" + achievementId + "]  step[" + step + "]");
		try {
			if (!isInitialized()) {
				debugLog("incrementAchievement not initialized.");
			} else if (isEmpty(achievementId)) {
				debugLog("incrementAchievement invalid arguments: achievementId");
			} else {
				GoogleApiClient apiClient = getApiClient();
				if (!apiClient.isConnected()) {
					debugLog("incrementAchievement not connected.");
				} else {
					Games.Achievements.increment(apiClient, achievementId, step);
					ret = true;
				}
			}
		} catch (Exception e) {
			debugLog("incrementAchievement failed: Unknown error: " + e.getMessage(), e);
		}
		return ret;
	}


	/**
	 * Reports the client's connection state, which is how this plugin defines being signed in.
	 */
	public boolean isSignedIn()
	{
		boolean ret;
		if (!isInitialized()) {
			debugLog("isSignedIn not initialized.");
			ret = false;
		} else {
			ret = this.mGoogleApiClient.isConnected();
			debugLog("isSignedIn: ret[" + ret + "]");
		}
		return ret;
	}


	/**
	 * An empty id uses the client's current player and sends it from a UI-thread task after a 500
	 * ms sleep. Any other id starts an asynchronous load whose callback has the configured
	 * timeout. True only means a request or task was started. A null current player returns false
	 * with no callback, and before setup the null client's exception is caught and gives false.
	 */
	public boolean loadPlayer(final String id)
	{
		boolean ret = false;
		debugLog("loadPlayer id[" + id + "]");
		try {
			GoogleApiClient apiClient = getApiClient();
			final long timeout = getGoogleApiTimeout();
			final TimeUnit timeoutUnit = getGoogleApiTimeoutUnit();

			if (!apiClient.isConnected()) {
				debugLog("loadPlayer not connected.");
			} else {
				if (isEmpty(id)) {
					final Player me = Games.Players.getCurrentPlayer(apiClient);
					if (me==null) {
						debugLog("current player is null.");
						return ret;
					}
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
								succeedLoadPlayer(null, me);
							} catch (Exception e) {
								debugLog("Unknown error occured for current player.", e);
								failLoadPlayer(null);
							}
						}
					});
				} else {
					Games.Players.loadPlayer(apiClient, id)
							.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
								@Override
								public void onResult(Players.LoadPlayersResult result) {
									Status status = result.getStatus();
									if (status == null || !status.isSuccess()) {
										failLoadPlayer(result);
									} else {
										PlayerBuffer buf = null;
										try {
											// Only the first player in the buffer is used; the
											// buffer is closed in finally so its data is released
											// on every path.
											buf = result.getPlayers();
											Player player = (buf.getCount() > 0) ? buf.get(0) : null;
											debugLog("loadPlayer : " + (player==null?"(null)":player.toString()));
											if (player != null) {
												succeedLoadPlayer(result, player);
											} else {
												debugLog("loadPlayer id[" + id + "]: No player.");
												failLoadPlayer(result);
											}
										} catch (Exception e) {
											debugLog("loadPerson failed: Unknown error: " + e.toString(), e);
											failLoadPlayer(result);
										} finally {
											if (buf != null) try { buf.close(); } catch (Exception e) {}
										}
									}
								}
							}, timeout, timeoutUnit);
				}
				ret = true;
			}
		} catch (Exception e) {
			debugLog("loadPlayer failed: Unknown error: " + e.getMessage(), e);
		}
		return ret;
	}


	/**
	 * Routes by request code: an OK sign-in result reconnects, and onConnected then reports
	 * according to the stored mConnectState; any other sign-in result fails at once. Both flags
	 * are cleared so that a later connect can resolve again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		debugLog("onActivityResult requestCode[" + requestCode + "] resultCode[" + resultCode + "]");
		if (!isInitialized()) {
			debugLog("onActivityResult not initialized.");
		} else if (requestCode == REQUEST_SIGN_IN) {
			debugLog("onActivityResult(REQUEST_SIGN_IN): " + resultCode);
			this.mSignInClicked = false;
			this.mResolvingConnectionFailure = false;
			if (resultCode == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				UnityCallback("_PluginCB_onSignInFailed", "Sign in failed.");
			}
		} else if (requestCode == REQUEST_ACHIEVEMENTS) {
			onAchievements(resultCode, intent);
		}
	}


	@Override
	public void onBackPressed()
	{
		debugLog("onBackPressed");
	}


	/**
	 * ACHIEVEMENTS re-shows the screen with one more retry round and reports a failure if it
	 * cannot be launched; SIGN_IN and any other state report success; NONE stays silent.
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		debugLog("onConnected: " + this.mConnectState);
		switch (mConnectState) {
			case ACHIEVEMENTS:
				if (!showAchievements(this.mAchievementRetry + 1)) {
					notifyConnectionFailed("Achievements not be reshown.");
				}
				break;
			case NONE:
				break;
			case SIGN_IN:
			default:
				UnityCallback("_PluginCB_onSignInSucceeded", "");
				break;
		}
	}

	/**
	 * Only the first failure after connect (mSignInClicked) or during an automatic sign-in gets a
	 * resolution attempt; both flags are cleared here, so a repeated failure goes to the else
	 * branch and is reported.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (this.mResolvingConnectionFailure) {
			// OK 既に解決しようとしている
			notifyConnectionFailed("Could not resolve connection.");
			return;
		}

		debugLog("onConnectionFailed: isConnecting[" + this.mSignInClicked + "] autoStartSignInflow[" + this.mAutoStartSignInflow + "]\u3000=> " + result);
		if (this.mSignInClicked || this.mAutoStartSignInflow) {

			this.mAutoStartSignInflow = false;
			this.mSignInClicked = false;
			this.mResolvingConnectionFailure = true;
			Activity activity = this.mActivity;
			String msg = PluginDefaults.getString(activity, "gamehelper_unknown_error");
			GoogleApiClient apiClient = this.mGoogleApiClient;
			// BaseGameUtils launches the resolution with REQUEST_SIGN_IN so the result comes back
			// through onActivityResult; false means no resolution was started.
			if (!BaseGameUtils.resolveConnectionFailure(activity, apiClient, result, REQUEST_SIGN_IN, msg)) {
				debugLog("onConnectionFailed: resolve failed.");
				this.mResolvingConnectionFailure = false;
				// If the client is already connecting again, no failure is reported, because that
				// connect will produce its own outcome.
				if (!this.mGoogleApiClient.isConnecting()) {
					notifyConnectionFailed("No resolution.");
				}
			}
		} else {
			debugLog("onConnectionFailed: failed.");
			notifyConnectionFailed("Connection failed.");
		}
	}


	/**
	 * Reconnects at once; onConnected then acts on the state stored by the last connect.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
		if (!isInitialized()) {
			debugLog("onConnectionSuspended not initialized: " + cause);
		} else {
			// サスペンドした場合は再接続する
			this.mGoogleApiClient.connect();
		}
	}


	@Override
	public void onCreate(Bundle bundle)
	{
		debugLog("onCreate : " + isInitialized());
	}


	@Override
	public void onDestroy()
	{
		debugLog("onDestroy : " + isInitialized());
	}


	@Override
	public void onPause()
	{
		debugLog("onPause");
	}


	@Override
	public void onResume()
	{
		debugLog("onResume");
	}

	/**
	 * With auto-connect on, each start reconnects with NONE, so nothing is sent to Unity either
	 * way.
	 */
	@Override
	public void onStart()
	{
		debugLog("onStart : " + isInitialized());
		if (isInitialized() && this.mAutoStartSignInflow) {
			if (this.mGoogleApiClient.isConnected()) {
				debugLog("onStart : Client was already connected.");
			} else {
				connect(ConnectState.NONE);
			}
		}
	}

	/**
	 * The counterpart of onStart: with auto-connect on, a connected client is force-disconnected
	 * so the next start can connect again.
	 */
	@Override
	public void onStop()
	{
		debugLog("onStop : " + isInitialized());
		if (isInitialized() && this.mAutoStartSignInflow) {
			if (this.mGoogleApiClient.isConnected()) {
				signOut(true);
			} else {
				debugLog("onStop : Client already disconnected.");
			}
		}
	}


	/**
	 * Gets a games-scope token first (blocking network calls), then POSTs to the management API at
	 * /achievements/{id}/reset with the token as a query parameter. True only for HTTP 200; every
	 * check failure or exception gives false.
	 */
	public boolean resetAchievement(String achievementId)
	{
		debugLog("resetAchievement achievementId[" + achievementId + "]");
		try {
			String accessToken;
			if (!isInitialized()) {
				debugLog("resetAchievement not initialized.");
			} else if (isEmpty(achievementId)) {
				debugLog("resetAchievement invalid arguments: achievementId");
			} else if (isEmpty(accessToken = getAccessToken(GAMES_SCOPE_URI))) {
				debugLog("resetAchievement no access token.");
			} else {

				String API_URL =
						GAMES_API_URI +
						"/achievements/" + achievementId +
						"/reset";

				HttpURLConnection conn = null;
				DataOutputStream dos;
				InputStreamReader isr = null;
				BufferedReader br = null;
				StringBuilder sb;
				String line;
				String ret = "";

				StringBuilder builder = new StringBuilder();
				builder.append("?access_token=" + accessToken);


				String url = API_URL + builder.toString();

				URL webapi = new URL(url);
				conn = (HttpURLConnection) webapi.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);

				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);

				// The body is empty, so Content-Length is "0".
				builder = new StringBuilder();
				byte[] data = builder.toString().getBytes("UTF-8");
				int dataLength = data.length;

				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length", Integer.toString(dataLength));

				try {
					dos = new DataOutputStream(conn.getOutputStream());
					dos.write(data);
					dos.flush();
				} catch (Exception e) {
					debugLog("resetAchievement[" + achievementId + "]  request error." , e);
				}

				int responseCode = conn.getResponseCode();
				debugLog("GoogleApi: " + API_URL + " => " + responseCode);
				// Non-200 responses are disconnected without reading the body.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try {
						sb = new StringBuilder();
						InputStream is;
						if ((is = conn.getInputStream()) != null) {
							isr = new InputStreamReader(is);
							br = new BufferedReader(isr);
							while ((line = br.readLine()) != null) {
								sb.append(String.format("%s%s", line, "\r\n"));
							}
						}
						ret = sb.toString();
					} catch (Exception ex) {
						debugLog("resetAchievement[" + achievementId + "] unknown error.", ex);
					} finally {
						if (br != null) try { br.close(); } catch (IOException ex) {}
						if (isr != null) try { isr.close(); } catch (IOException ex) {}
						if (conn != null) try { conn.disconnect(); } catch (Exception ex) {}
					}
				} else {
					conn.disconnect();
				}

				debugLog("resetAchievement[" + achievementId + "] = " + ret);
				return (responseCode == HttpURLConnection.HTTP_OK);
			}
		} catch (Exception e) {
			debugLog("resetAchievement failed: Unknown error: " + e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Same flow as resetAchievement, but for all achievements and with no request body. On an
	 * error status getInputStream throws, the catch logs it, and the method returns false.
	 */
	public boolean resetAchievementAll()
	{
		debugLog("resetAchievementAll");
		try {
			String accessToken;
			if (!isInitialized()) {
				debugLog("resetAchievementAll not initialized.");
			} else if (isEmpty(accessToken = getAccessToken(GAMES_SCOPE_URI))) {
				debugLog("resetAchievementAll no access token.");
			} else {

				String API_URL =
						GAMES_API_URI +
						"/achievements/reset";

				HttpURLConnection conn = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				StringBuilder sb;
				String line;
				String ret = "";

				StringBuilder builder = new StringBuilder();
				builder.append("?access_token=" + accessToken);

				String url = API_URL + builder.toString();

				URL webapi = new URL(url);
				conn = (HttpURLConnection) webapi.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(false);

				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);

				int responseCode = conn.getResponseCode();
				debugLog("GoogleApi: " + API_URL + " => " + responseCode);

				try {
					sb = new StringBuilder();
					InputStream is;
					if ((is = conn.getInputStream()) != null) {
						isr = new InputStreamReader(is);
						br = new BufferedReader(isr);
						while ((line = br.readLine()) != null) {
							sb.append(String.format("%s%s", line, "\r\n"));
						}
					}
					ret = sb.toString();
				} catch (Exception ex) {
					debugLog("resetAchievementAll unknown error.", ex);
				} finally {
					if (br != null) try {
						br.close();
					} catch (IOException ex) {
					}
					if (isr != null) try {
						isr.close();
					} catch (IOException ex) {
					}
					if (conn != null) try {
						conn.disconnect();
					} catch (Exception ex) {
					}
				}

				debugLog("resetAchievementAll = " + ret);
				return (responseCode == HttpURLConnection.HTTP_OK);
			}
		} catch (Exception e) {
			debugLog("resetAchievement failed: Unknown error: " + e.getMessage(), e);
		}
		return false;
	}


	/**
	 * Stores the target object and ids synchronously, and setupClientId may throw before anything
	 * is posted. The client itself is built in a UI-thread task, so isInitialized stays false and
	 * other calls fail until that task has run.
	 */
	public void setup(
			final String gameObject,
			String appId,
			String clientId,
			final boolean autoConnect,
			final String serverClientId,
			String serverClientSecret
	) {
		debugLog("setup gameObject[" + gameObject + "] clientid[" + clientId + "]");
		if (isInitialized()) {
			debugLog("setup already setupped on gameObject[" + gameObject + "] clientid[" + clientId + "]");
			throw new RuntimeException("GPGSPlugin is already setupped.");
		}

		this.mGameObject = gameObject;
		setupClientId(appId, clientId, serverClientId, serverClientSecret);

		final Activity activity = this.mActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The builder registers this object for callbacks, so the registration checks in
				// connect find them already present.
				mGoogleApiClient = new GoogleApiClient.Builder(activity)
						.addConnectionCallbacks(GooglePlayGameServicesPlugin.this)
						.addOnConnectionFailedListener(GooglePlayGameServicesPlugin.this)
						.addApi(Games.API)
						.build();
				mAutoConnect = autoConnect;
				mAutoStartSignInflow = autoConnect;
				// connect runs before mInitialized is set; that is fine because it uses the client
				// directly and does not check isInitialized.
				if (mAutoConnect) {
					connect();
				}
				mInitialized = true;
			}
		});
	}


	/**
	 * A null appId makes setupClientId read the app id from the manifest meta-data.
	 */
	public void setup(String gameObject, String clientId, final boolean autoConnect,
 					  String serverClientId, String serverClientSecret
	) {
		setup(
				gameObject,
				null,
				clientId,
				autoConnect,
				serverClientId, serverClientSecret
		);
	}


	/**
	 * Starts at retry round 0, so onAchievements allows up to two quick reconnect re-shows.
	 */
	public boolean showAchievements()
	{
		return showAchievements(0);
	}


	/**
	 * Graceful sign-out: the client disconnects only after the games sign-out succeeds.
	 */
	public void signOut()
	{
		signOut(false);
	}


	/**
	 * Without force, Games.signOut runs and its callback disconnects only on success. A forced
	 * call, or one where signOut throws, disconnects at once. Nothing happens before setup or
	 * while disconnected. mSignInClicked is cleared on both paths.
	 */
	public void signOut(boolean forceDisconnect)
	{
		if (!isInitialized()) {
			debugLog("signOut not initialized.");
		} else {
			debugLog("signOut");
			final GoogleApiClient client = getApiClient();
			final long timeout = getGoogleApiTimeout();
			final TimeUnit timeoutUnit = getGoogleApiTimeoutUnit();
			if (!client.isConnected()) {
				debugLog("signOut not connected yet.");
			} else {
				boolean disconnectNow = true;
				if (!forceDisconnect) {
					disconnectNow = false;
					try {
						PendingResult<Status> r = Games.signOut(client);
						r.setResultCallback(new ResultCallback<Status>() {
							@Override
							public void onResult(Status status) {
								debugLog("signOut: " + status);
								mSignInClicked = false;
								if (status.isSuccess()) {
									// OK 成功の場合に実行
									debugLog("signOut disconnect.");
									client.disconnect();
								}
							}
						}, timeout, timeoutUnit);
					} catch (Exception e) {
						debugLog("signOut failed.", e);
						disconnectNow = true;
					}
				}
				try {
					if (disconnectNow && client.isConnected()) {
						debugLog("signOut abort.");
						// 強制切断または失敗した場合に実行
						client.disconnect();
					}
				} catch (Throwable th) {
					// no op.
				}
				this.mSignInClicked = false;
			}
		}
	}


	/**
	 * As with incrementAchievement, true means the unlock request was issued to a connected
	 * client, not that it was confirmed.
	 */
	public boolean unlockAchievement(String achievementId)
	{
		boolean ret = false;
		debugLog("unlockAchievement achievementId[" + achievementId + "]");
		try {
			if (!isInitialized()) {
				debugLog("unlockAchievement not initialized.");
			} else if (isEmpty(achievementId)) {
				debugLog("unlockAchievement invalid arguments: achievementId");
			} else {
				GoogleApiClient apiClient = getApiClient();
				if (!apiClient.isConnected()) {
					debugLog("unlockAchievement not connected.");
				} else {
					Games.Achievements.unlock(apiClient, achievementId);
					ret = true;
				}
			}
		} catch (Exception e) {
			debugLog("unlockAchievement failed: Unknown error: " + e.getMessage(), e);
		}
		return ret;
	}


}
