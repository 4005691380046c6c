/*
 * Connects a Unity game to Google+ on Android through one shared instance backed by a GameHelper.
 * Unity calls setup first, then the sign-in, sharing and people-loading methods. Results come back
 * later as UnitySendMessage calls to the game object named in setup, on callback names prefixed
 * "_PluginCB_". setup builds the GameHelper on the UI thread and sets mInitialized only at the
 * end, so most entry points do nothing or report failure until that has run. People loads go
 * through Plus.PeopleApi with a timed result callback, turn each Person into a small JSON object
 * and then close the PersonBuffer.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GooglePlusPlugin for bijUnityPlugin.
 */
public class GooglePlusPlugin implements SocialPlugin,
										 GameHelper.GameHelperListener {
	/**
	 * Tag shared by both debugLog overloads.
	 */
	private static final String LOG_TAG = "GooglePlusPlugin";


	//------------------------------------------------------------
	// Static.
	//------------------------------------------------------------
	// Request code used for the Google+ share dialog.
	static final int REQUEST_SHARE = 511;

	
	/**
	 * Fallback reply for onGetUserImageURL when building the JSONObject throws; the single %s
	 * takes the user id, and url and error stay empty.
	 */
	private static final String JSONFMT_USER_IMAGE_URL_NULL =
			"{\"id\":\"%s\",\"url\":\"\",\"error\":\"\"}";


	//------------------------------------------------------------
	// Static variables and functions.
	//------------------------------------------------------------
	private static GooglePlusPlugin mInstance = null;

	/**
	 * Static, so it is shared by every caller; enableLogging changes it at any time. setup passes
	 * its value to GameHelper only once, when the helper is built.
	 */
	private static boolean enableLog = false;
	/**
	 * Only read by the Throwable overload of debugLog, where it decides whether the stack trace is
	 * appended.
	 */
	private static boolean enableVerbose = true;
	

	/**
	 * Any Throwable raised while logging is swallowed, so logging can never break the caller.
	 */
	private static void debugLog(String msg) {
		if (enableLog) {
			try {
				Log.i(LOG_TAG, msg);
			} catch (Throwable th) {
				// DO NOTHING.
			}
		}
	}

	/**
	 * If writing the stack trace fails, the message is still logged without it; both writers are
	 * closed in finally whether or not printing worked.
	 */
	private static void debugLog(String msg, Throwable th) {
		if (enableLog) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(msg);
				if (enableVerbose && th != null) {
					StringWriter writer = null;
					PrintWriter printWriter = null;
					try {
						writer = new StringWriter(1024);
						printWriter = new PrintWriter(writer);
						th.printStackTrace(printWriter);
						sb.append("\n").append(writer.toString());
					}
					catch (Exception e) {
						// DO NOTHING.
					}
					finally {
						if (printWriter != null) {
							try {
								printWriter.close();
							} catch (Exception e) {
								// DO NOTHING.
							}
						}
						if (writer != null) {
							try {
								writer.close();
							} catch (Exception e) {
								// DO NOTHING.
							}
						}
					}
				}

				Log.i(LOG_TAG, sb.toString());
			} catch (Throwable th2) {
				// DO NOTHING.
			}
		}
	}


	//------------------------------------------------------------
	// Static functions. : Utility.
	//------------------------------------------------------------
	private static boolean isEmpty(Object value) {
		// Counts null, "" and any object whose toString() returns "" as empty.
		return "".equals(toSS(value));
	}

	private static String toSS(Object value) {
		return value == null ? "" : value.toString();
	}

	
	//------------------------------------------------------------
	// member variables.
	//------------------------------------------------------------
	private Activity mActivity = null;
	/**
	 * Assigned inside the UI-thread Runnable in setup, so it stays null until that Runnable has
	 * run.
	 */
	private GameHelper mHelper = null;
	/**
	 * Set last in setup's Runnable; with mHelper it forms the isInitialized check that guards most
	 * public methods.
	 */
	private boolean mInitialized = false;

	/**
	 * Target object for every UnitySendMessage call; it is null until setup stores it, so
	 * callbacks must not fire before setup.
	 */
	private String mGameObject = null;

	/**
	 * Filled by setupClientId, either from the argument or from the manifest's games app id.
	 */
	private String mClientId = null;
	
	
	//------------------------------------------------------------
	// Constructors.
	//------------------------------------------------------------
	private GooglePlusPlugin (Activity activity) {
		mActivity = activity;
		mHelper = null;
		mInitialized = false;
	}
	
	/**
	 * The first call fixes the Activity; later calls return the same instance and ignore their
	 * argument. Synchronized so that two first calls at the same time still create only one
	 * instance.
	 */
	public static synchronized GooglePlusPlugin getInstance(Activity currentActivity) {
		debugLog("GooglePlusPlugin.getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		if (mInstance == null) {
			mInstance = new GooglePlusPlugin (currentActivity);
		}
		return mInstance;
	}

	
	//------------------------------------------------------------
	// Virtual functions.
	//------------------------------------------------------------
	protected long getGoogleApiTimeout() {
		// Timeout handed to setResultCallback for each people load; by default 3 units of
		// getGoogleApiTimeoutUnit, that is 3 seconds.
		return 3L;
	}
	protected TimeUnit getGoogleApiTimeoutUnit(){
        return TimeUnit.SECONDS;
	}
	

	/**
	 * Uses true as the default, so RESULT_CANCELED (0) counts as success here.
	 */
	private boolean isActivityResultSuccess(int responseCode) {
		return isActivityResultSuccess(responseCode, true);
	}

	/**
	 * Trace: RESULT_OK (-1) falls to default and gives true; RESULT_CANCELED (0) returns
	 * defaultValue; 10001 to 10005 give false; any other code gives true.
	 */
	private boolean isActivityResultSuccess(int responseCode, boolean defaultValue) {
		boolean ret = defaultValue;
		switch (responseCode) {
		// -1     잘됨(Activity.RESULT_OK)   
		// 0      사용자가 뒤로 버튼으로 로그인 창 닫음
		// 10001  사용자가 로그인 창에서 다른 계정 선택  
		// 10002  로그인 정보 전달이 잘못됨
		// 10003  구글이 더이상 안 쓰는 API를 요청. 
		// 10004  기타 로그인 장애
		// 10005  계정정보가 없거나 기타 로그인 장애
		case Activity.RESULT_CANCELED: // for sign-in(cancelled): keeps the default value.
			break;
		case 10001: // for sign-in.
		case 10002: // for sign-in.
		case 10003: // for sign-in.
		case 10004: // for sign-in.
		case 10005: // for sign-in.
			ret = false;
			break;
		default:
			ret = true;
			break;
		}
		
		return ret;
	}

	
	//------------------------------------------------------------
	// Internal functions.
	//------------------------------------------------------------
	private void UnityCallback(final String cb, final String message) {
		debugLog("UnityCallback cb[" + cb + "] message[" + message + "]");
		// Runs on whatever thread the caller is on; mGameObject must already be set by setup.
		UnityPlayer.UnitySendMessage(mGameObject, cb, message);
	}
	
	private boolean isInitialized() {
		// Both flags are checked so that a half-finished setup Runnable still reads as not
		// initialized.
		return mInitialized && mHelper != null;
	}


	/**
	 * message is only logged; the JSON "error" field is always sent as "".
	 */
	private void onGetUserImageURL(Person person, String userid, String message) {
		debugLog (
				  "onGetUserImageURL : "
				+ (person == null ? "(null)" : person.toString())
				+ "   userid[" + userid + "] message[" + message + "]"
				);
		String cb = "_PluginCB_onGetUserImageURL";
		String response;
		try {
			String url = "";

			// url stays "" when person is null or has no image or image URL. For example, a failed
			// load for id "abc" sends {"id":"abc","url":"","error":""}.
			if (person != null && person.hasImage()) {
				Person.Image image = person.getImage();
				if (image != null && image.hasUrl()) {
					url = toSS(image.getUrl());
				}
			}
			JSONObject result = new JSONObject();
			// Echoes the id the caller gave, not the "me" substitute, so a request for the own
			// profile comes back with id "".
			result.put("id", toSS(userid));
			result.put("url", url);
			
			result.put("error", "");
			response = result.toString();
		}
		catch (Exception ex) {
			debugLog("onGetUserImageURL failed: " + ex.getMessage(), ex);
			response = String.format(JSONFMT_USER_IMAGE_URL_NULL, toSS(userid));
		}
		
		UnityCallback(cb, response);
	}
	
	private void onInteractivePost(int resultCode, Intent data) {
		debugLog("onInteractivePost : " + resultCode);
		// Because a cancel counts as success with the default of true, backing out of the share
		// dialog also reports success.
		if (this.isActivityResultSuccess(resultCode)) {
			UnityCallback("_PluginCB_onInteractivePostSucceeded", "");
		} else {
			UnityCallback("_PluginCB_onInteractivePostFailed", "");
		}
	}

	private void setupClientId(String clientId) {
		// A non-empty argument always wins; the manifest is read only when clientId is null or "".
		if (clientId != null && !"".equals(clientId)) {
			mClientId = clientId;
		} else {
			// try to get community app id from application metadata
			String communityAppId = null;
			try {
				ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(
						mActivity.getPackageName(), PackageManager.GET_META_DATA);
				// If metaData is null, the exception is caught and mClientId becomes null. If the
				// key is missing or empty, mClientId keeps its previous value.
				communityAppId = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
				if (communityAppId != null && !"".equals(communityAppId)) {
					// For example, an app id "ABC" becomes "ABC.apps.googleusercontent.com".
					mClientId = communityAppId + ".apps.googleusercontent.com";
				}
			} catch (Exception e) {
				debugLog("Unknown client id.");
				mClientId = null;
			}
		}
	}

	
	private void succeedLoadPerson (People.LoadPeopleResult result, Person person) {
		debugLog (
				  "succeedLoadPeople : "
				+ (person == null ? "(null)" : person.toString())
				);
		JSONObject json = toJSON(person);
		// A person that cannot be turned into JSON is reported as a failure, not as an empty
		// success.
		if (json == null) {
			failLoadPerson(result);
		} else {
			UnityCallback("_PluginCB_onLoadPersonSucceeded", json.toString());
		}
	}
	private void failLoadPerson (People.LoadPeopleResult result) {
		debugLog (
				  "failLoadPerson : "
				+ result
				);

		// Payload is the result's toString(), or "" for a null result.
		UnityCallback (
						"_PluginCB_onLoadPersonFailed",
						result == null ? "" : result.toString()
					  );
	}
	
	private void succeedLoadVisiblePeople (People.LoadPeopleResult result, PersonBuffer body) {
		debugLog (
				  "succeedLoadVisiblePeople : "
				+ (body == null ? "(null)" : body.getCount())
				);
		// body must not be null: getCount would throw, and the catch turns that into the failure
		// callback.
		JSONObject json = new JSONObject();
		try {
			int numPeople = 0;
			JSONArray jsonArray = new JSONArray();
			// Persons that toJSON rejects are skipped, so "count" is the number kept: 3 persons
			// with one rejected gives count 2 and two array entries.
			final int count = body.getCount();
			for (int i = 0; i < count; ++i) {
				Person person = body.get(i);
				JSONObject personJson = toJSON(person);
				if (personJson != null) {
					jsonArray.put(personJson);
					++ numPeople;
				}
			}
			json.put("count", numPeople);
			json.put("data", jsonArray);
		} catch (Exception e) {
			failLoadVisiblePeople (result);
			return;
		}
		
		UnityCallback("_PluginCB_onLoadVisiblePeopleSucceeded", json.toString());
	}
	private void failLoadVisiblePeople (People.LoadPeopleResult result) {
		debugLog (
				  "failLoadVisiblePeople : "
				+ result
				);

		UnityCallback(
						"_PluginCB_onLoadVisiblePeopleFailed", 
						result == null ? "" : result.toString()
					  );
	}
	

	/**
	 * Returns null for a null person or a JSON error; otherwise absent fields become "".
	 */
	private JSONObject toJSON(Person person) {
		JSONObject json = null;
		
		try {
			if (person == null) {
				debugLog("toJSON : person is null.");
			} else {
				String id = "";
				String name = "";
				String gender = "";
				
				if (person.hasId()) {
					id = person.getId();
				}
				// Prefers the display name, then falls back to the structured Name's toString().
				if (person.hasDisplayName()) {
					name = person.getDisplayName();
				} else if (person.hasName()) {
					name = person.getName().toString();
				}
				if (person.hasGender()) {
					// gender stays "" when the person has no gender, and becomes "unknown" for any
					// value other than male or female.
					switch (person.getGender()) {
					case Person.Gender.MALE:
						gender = "male";
						break;
					case Person.Gender.FEMALE:
						gender = "female";
						break;
					default:
						gender = "unknown";
						break;
					}
				}
				
				json = new JSONObject();
				json.put("id", id);
				json.put("name", name);
				json.put("gender", gender);
			}
		} catch (Exception e) {
			debugLog("toJSON: person json error. " + e.getMessage());
			json = null;
		}
		
		return json;
	}

	
	//------------------------------------------------------------
	// For SocialPlugin.
	//------------------------------------------------------------
	@Override
	public void onStart() {
		debugLog("onStart : " + isInitialized());
		// Before setup has finished there is no helper, so host onStart calls made then are
		// dropped. This is why setup calls onStart itself when connectOnStart is set.
		if (isInitialized()) {
			mHelper.onStart(mActivity);
		}
	}

	@Override
	public void onStop() {
		debugLog("onStop : " + isInitialized());
		if (isInitialized()) {
			mHelper.onStop();
		}
	}

	@Override
	public void onResume() {
		debugLog("onResume");
	}

	@Override
	public void onPause() {
		debugLog("onPause");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		debugLog("onCreate : " + isInitialized());
	}

	@Override
	public void onDestroy() {
		debugLog("onDestroy : " + isInitialized());
	}

	@Override
	public void onBackPressed() {
		debugLog("onBackPressed");
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult requestCode[" + requestCode + "] responseCode[" + responseCode + "]");
		
		// Results that arrive before initialization are only logged and never reach GameHelper or
		// Unity.
		if (isInitialized()) {
			boolean dealt = false;
			switch (requestCode) {
			// Share results are handled here and are never passed to GameHelper.
			case REQUEST_SHARE:
				// Response.
				dealt = true;
				onInteractivePost(responseCode, intent);
				break;
			}
			
			if (!dealt) {
				// Everything else goes to GameHelper; 631 with 10001 is passed on as request code 9001.
				int clientRequestCode = requestCode;
				// Only this request code together with response 10001 is rewritten; the response
				// code and intent pass through unchanged.
				if (requestCode == GooglePlayGameServicesPlugin.REQUEST_ACHIEVEMENTS && responseCode == 10001) {
					clientRequestCode = 9001;
				}
				mHelper.onActivityResult(clientRequestCode, responseCode, intent);
			}
		} else {
			debugLog("onActivityResult not initialized.");
		}
	}


	//------------------------------------------------------------
	// For InteractivePosting.
	//------------------------------------------------------------
	public boolean interactivePost(final String title, 
			final String message, final String link, 
			final String attachUrl, final String attachMime, 
			final String callToAction, final String callToActionUri, 
			final String deepLink, final String description, final String thumbnailUri) {


		debugLog (
				String.format (
						"interactivePost title[%s] message[%s] link[%s] attachURL[%s] attachMime[%s] call-to-action[%s] call-to-action-URI[%s] deep-link[%s] description[%s] thumbnailUri[%s]",
						title, message, link, attachUrl, attachMime, callToAction, callToActionUri, deepLink, description, thumbnailUri
						));
		
		// Returns true once the share activity has been launched; the outcome arrives later
		// through onActivityResult with REQUEST_SHARE. This method does not check isInitialized.
		boolean ret = false;

		try {
		      Intent shareIntent;
		      // Launch the Google+ share dialog with attribution to your app.
		      PlusShare.Builder share = new PlusShare.Builder(mActivity);
		      share.setText(message);

		      boolean hasAttachment = false;
		      // Any failure while preparing the attachment leaves hasAttachment false, and the
		      // post falls back to text only.
		      if (!isEmpty(attachUrl)) {
		    	  // Prepare attached contents.
		    	  try {
		        	  // make uri.
		    		  Uri uri = Uri.parse(attachUrl);
		    		  
		        	  // set mime-type.
		        	  String mime = attachMime;
		        	  // With no MIME type given, it is looked up from the ContentResolver for the
		        	  // URI; that lookup may return null.
		        	  if (isEmpty(attachMime)) {
		        		  ContentResolver cr = mActivity.getContentResolver();
			    		  mime = cr.getType(uri);
		        	  }
		        	  
		        	  // set data.
		        	  share.addStream(uri);
		        	  share.setType(mime);
		        	  hasAttachment = true;
		        	  
		        	  debugLog("interactivePost: attachment mime[" + mime + "] uri[" + uri + "]");
		          } catch (Exception e) {
		        	  debugLog("interactivePost: unknown attachment.", e);
		        	  hasAttachment = false;
		          }
		      } 
	          if (!hasAttachment) {
	        	  // Text only.
	        	  share.setType("text/plain");
	          }
	          

	          // Call-to-action data is used only when callToAction is non-empty; callToActionUri
	          // and deepLink are passed as given.
	          if (!isEmpty(callToAction)) {
	        	  // has Google+ info.
	        	  share.addCallToAction(callToAction, Uri.parse(callToActionUri), deepLink);
	        	  if (!isEmpty(link)) {
	        		  share.setContentUrl(Uri.parse(link));
	        	  }
	        	  // Empty title, description or thumbnail are passed as null.
	        	  share.setContentDeepLinkId(
	        			  deepLink, 
	        			  isEmpty(title) ? null : title, 
			        	  isEmpty(description) ? null : description, 
			        	  isEmpty(thumbnailUri) ? null : Uri.parse(thumbnailUri)
			        	  );
	          } else {
	        	  // Has not Google+ info.
	        	  if (!isEmpty(link)) {
	        		  share.setContentUrl(Uri.parse(link));
	        	  }
	          }
	          
	          
	          shareIntent = share.getIntent();
	          
	        
	          // REQUEST_SHARE routes the dialog's result back to onInteractivePost through
	          // onActivityResult.
	          mActivity.startActivityForResult(shareIntent, REQUEST_SHARE);
	          
	          ret = true;
		} catch (Throwable th) {
			// Any Throwable, including one from launching the activity, makes the method return
			// false without any Unity callback.
			debugLog("interactivePost failed: Unknown error: " + th.getMessage(), th);
		}

		return ret;
	}
	
	
	//------------------------------------------------------------
	// For PluginUtil.
	//------------------------------------------------------------
	public void enableLogging(boolean enable, boolean verbose) {
		// Both are static and apply to all later debugLog calls at once.
		enableLog = enable;
		enableVerbose = verbose;
	}
	

	
	//------------------------------------------------------------
	// For GameHelper.GameHelperListener.
	//------------------------------------------------------------
	@Override
	public void onSignInSucceeded() {
		debugLog("onSignInSucceeded");
		// Called by GameHelper after a sign-in attempt, whether automatic or started by
		// authenticate.
		UnityCallback("_PluginCB_onSignInSucceeded", "");
	}


	@Override
	public void onSignInFailed() {
		debugLog("onSignInFailed");
		UnityCallback("_PluginCB_onSignInFailed", "");
	}

	
	//------------------------------------------------------------
	// For GooglePlus.
	//------------------------------------------------------------
	public void setup(String gameobj, String clientId, boolean connectOnStart) {
		debugLog("setup gameObject[" + gameobj + "] clientid[" + clientId + "]");
		// Setup may run only once per process while initialized; a second call throws to the Unity
		// side.
		if (isInitialized()) {
			debugLog("setup already setupped on gameObject[" + gameobj + "] clientid[" + clientId + "]");
			throw new RuntimeException("GooglePlusPlugin is already setupped.");
		}

		final Activity activity = mActivity;
		final boolean autoConnect = connectOnStart;
		
		mGameObject = gameobj;
		// The client id is resolved on the calling thread, before the helper exists.
		setupClientId(clientId);

		// GameHelper is created and set up on the UI thread.
		mActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						
						// Values are captured into final locals so the Runnable reads the
						// arguments of this call.
						mHelper = new GameHelper(activity, GameHelper.CLIENT_PLUS);
				        mHelper.setup(GooglePlusPlugin.this);

			            // Uses enableLog as it is when the Runnable runs; later enableLogging
			            // calls do not reach the helper.
			            mHelper.enableDebugLog(enableLog);
			            
			            mHelper.setConnectOnStart(autoConnect);
			            // The host's onStart has usually already passed and was ignored, so with
			            // autoConnect the helper is started here directly.
			            if (autoConnect) {
			            	mHelper.onStart(activity);
			            }
			            
			            // Set last so that the other methods see the helper only after it is fully
			            // set up.
			            mInitialized = true;
					}
				});
	}

	public boolean isSignedIn() {
		boolean ret = false;
		
		// Returns false while not initialized, the same as signed out.
		if (!isInitialized()) {
			debugLog("isSignedIn not initialized.");
		} else {
			ret = mHelper.isSignedIn();
			debugLog("isSignedIn: ret[" + (ret ? "true" : "false") + "]");
		}

		return ret;
	}

	public void authenticate() {
		debugLog("authenticate");
		if (!isInitialized()) {
			debugLog("authenticate not initialized.");
			// The failure is posted to the UI thread and sent after a 500 ms sleep there, not back
			// to the caller at once.
			mActivity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// DO NOTHING.
							}
							UnityCallback("_PluginCB_onSignInFailed", "Must be initialized at first.");
						}
					});
		} else {
			debugLog("authenticate");
			// The outcome arrives through onSignInSucceeded or onSignInFailed.
			mHelper.beginUserInitiatedSignIn();
		}
	}

	public void signOut() {
		if (!isInitialized()) {
			debugLog("signOut not initialized.");
		} else {
			debugLog("signOut");
			// No Unity callback follows a sign-out.
			mHelper.signOut();
		}
	}
	
	public boolean getUserImageURL(final String givenUserId) {
		// Returns true only when the request was queued. Every queued request, even one that
		// fails, answers through _PluginCB_onGetUserImageURL; a false return sends nothing.
		boolean ret = false;
		
		debugLog("getUserProfileImageURL userid[" + givenUserId + "]");
		if (!isInitialized()) {
			debugLog("getUserImageURL not initialized.");
			return ret;
		}

		GoogleApiClient apiClient = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit unit = getGoogleApiTimeoutUnit();
		
		String userid = givenUserId;
		// An empty id asks for the signed-in user through the "me" keyword.
		if (isEmpty(userid)) {
			userid = "me";
		}
		
		if (!isEmpty(userid)) {
			try {
		        PendingResult<People.LoadPeopleResult> r = 
		        		Plus.PeopleApi.load(apiClient, userid);
		        // The callback fires on success, on error or when the timeout from
		        // getGoogleApiTimeout runs out.
		        r.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
					@Override
					public void onResult(People.LoadPeopleResult result) {
						Status status = result.getStatus();
						if (status == null || !status.isSuccess()) {
							onGetUserImageURL(null, givenUserId, status.toString());
						} else {
					        PersonBuffer body = null;
					        Person person = null;
					        try {
					        	body = result.getPersonBuffer();
					        	// Only the first person in the buffer is used.
					        	if (body.getCount() > 0) {
						        	person = body.get(0);
					        	}
	
				        		if (person != null) {
				        			debugLog("getUserImageURL : "
				        					+ person.toString()
				        					+ " userid[" + givenUserId + "]");
									onGetUserImageURL(person, givenUserId, null);
				        		} else {
				        			debugLog("getUserImageURL userid[" + givenUserId + "]: No person.");
				        			onGetUserImageURL(null, givenUserId, "no person for: " + givenUserId);
				        		}
					        } catch (Exception e) {
					        	debugLog("getUserImageURL failed: Unknown error: " + e.toString());
								onGetUserImageURL(null, givenUserId, e.toString());
					        } finally {
						        // The buffer is closed on every path once the reply has been sent.
						        if (body != null) {
						        	try {
						        		body.close();
						        	} catch (Exception e2) {
						        		// DO NOTHING.
						        	} finally {
						        		body = null;
						        	}
						        }
					        }
						}
					}
		        }, timeout, unit);

				ret = true;
			} catch (Exception e) {
				debugLog("getUserImageURL failed: Could not load person. " + userid);
			}
		}
		
		return ret;
	}
	

	public boolean loadPerson(final String givenUserId) {
		// Works like getUserImageURL, but sends the person's id, name and gender JSON through the
		// LoadPerson success and failure callbacks.
		boolean ret = false;
		
		debugLog("loadPerson userid[" + givenUserId + "]");
		if (!isInitialized()) {
			debugLog("loadPerson not initialized.");
			return ret;
		}
		
		GoogleApiClient apiClient = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit unit = getGoogleApiTimeoutUnit();
		
		String userid = givenUserId;
		if (isEmpty(userid)) {
			userid = "me";
		}
		
		if (!isEmpty(userid)) {
			try {
		        PendingResult<People.LoadPeopleResult> r = 
		        		Plus.PeopleApi.load(apiClient, userid);
		        r.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
					@Override
					public void onResult(People.LoadPeopleResult result) {
						Status status = result.getStatus();
						if (status == null || !status.isSuccess()) {
							// Any non-success status, an empty buffer or an exception all lead to
							// _PluginCB_onLoadPersonFailed.
							failLoadPerson(result);
						} else {
					        PersonBuffer body = null;
					        Person person = null;
					        try {
					        	body = result.getPersonBuffer();
					        	if (body.getCount() > 0) {
						        	person = body.get(0);
					        	}
	
					        	debugLog (
					        			  "loadPerson : "
					        			+ (person == null ? "(null)" : person.toString())
					        			);
				        		if (person != null) {
									succeedLoadPerson(result, person);
				        		} else {
				        			debugLog("loadPerson userid[" + givenUserId + "]: No person.");
			        				failLoadPerson(result);
				        		}
					        } catch (Exception e) {
					        	debugLog("loadPerson failed: Unknown error: " + e.toString(), e);
								failLoadPerson(result);
					        } finally {
						        if (body != null) {
						        	try {
						        		body.close();
						        	} catch (Exception e2) {
						        		// DO NOTHING.
						        	} finally {
						        		body = null;
						        	}
						        }
					        }
						}
					}
		        }, timeout, unit);
		        
				ret = true;
			} catch (Exception e) {
				debugLog("loadPerson failed: Could not load person. " + userid);
			}
		}
		
		return ret;
	}

	public boolean loadVisiblePeople(String givenUserId) {
		// Works only for the signed-in user. If the current person has no id, or a non-empty
		// givenUserId differs from it, the method returns false and sends no callback.
		boolean ret = false;
		
		debugLog("loadVisiblePeople userid[" + givenUserId + "]");
		if (!isInitialized()) {
			debugLog("loadVisiblePeople not initialized.");
			return ret;
		}
		
		GoogleApiClient apiClient = mHelper.getApiClient();
		long timeout = getGoogleApiTimeout();
		TimeUnit unit = getGoogleApiTimeoutUnit();
		
		String userid = null;

		// Reads the person from the connected client right away; with no signed-in user it is null
		// and nothing is loaded.
		Person current = Plus.PeopleApi.getCurrentPerson(apiClient);
		if (current != null && current.hasId()) {
			userid = current.getId();
		} else {
			debugLog("loadVisiblePeople failed: Could not get current person. " + current);
		}

		if (!isEmpty(userid)) {
			if (!isEmpty(givenUserId) && (givenUserId.compareTo(userid) != 0)) {
				debugLog("loadVisiblePeople failed: User must be current person. userid[" + givenUserId + "]  current[" + userid + "]");
			} else {
				try {
					PendingResult<People.LoadPeopleResult> r
						= Plus.PeopleApi.loadVisible(apiClient, 0, null);
			        r.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
						@Override
						public void onResult(People.LoadPeopleResult result) {
							Status status = result.getStatus();
							if (status == null || !status.isSuccess()) {
								failLoadVisiblePeople(result);
							} else {
						        PersonBuffer body = null;
						        try {
						        	body = result.getPersonBuffer();
						        	String next = result.getNextPageToken();
		
						        	debugLog(
						        			"loadVisiblePeople : "
						        			+ body.getCount()
						        			+ " next[" + next + "]"
						        			);

									// The buffer is converted to JSON before the finally block
									// closes it.
									succeedLoadVisiblePeople(result, body);
						        } catch (Exception e) {
						        	debugLog("loadVisiblePeople failed: Unknown error: " + e.toString());
									failLoadVisiblePeople(result);
						        } finally {
							        if (body != null) {
							        	try {
							        		body.close();
							        	} catch (Exception e2) {
							        		// DO NOTHING.
							        	} finally {
							        		body = null;
							        	}
							        }
						        }
							}
						}
			        }, timeout, unit);
			        
					ret = true;
				} catch (Exception e) {
					debugLog("loadVisiblePeople failed: Could not load visible people. " + userid);
				}
			}
		}
		
		return ret;
	}
}
