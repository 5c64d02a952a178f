/*
 * Builds and sends calls to a remote JSON API for accounts, images, model releases, categories,
 * device registration and image imports, all through static methods. Each endpoint method turns
 * its arguments into name/value pairs or a JSON object and hands them to a private
 * executeRequestWithReauth or executeCombinedRequestWithReauth, which send them through
 * HttpConnector. When the reply carries an auth-error code, these methods log in again and repeat
 * the call. Tokens, credentials and the session URL are static fields shared by all threads, and
 * the authenticating/authenticated flags are coordinated through authLock. Successful logins write
 * tokens back into both the fields and the app preferences.
 */
package com.quarolin.lite.connection;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.entity.Picture;
import com.quarolin.lite.events.TitleOriginalityCheckEvent;
import com.quarolin.lite.models.Profile;
import com.quarolin.lite.utils.Debug;
import com.quarolin.lite.utils.RemoteLog;
import com.quarolin.lite.utils.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from its static credential and auth-flag fields, so every thread that uses the
 * API shares one session and one re-authentication at a time.
 */
public class Connection {

	public static final int MAXIMUM_COMBINED_REQUESTS = 10;

	public final static String IMAGE_IMPORT_STATUS_NEW = "New";
	public final static String IMAGE_IMPORT_STATUS_PENDING = "Pending";
	public final static String IMAGE_IMPORT_STATUS_ONLINE = "Online";
	public final static String IMAGE_IMPORT_STATUS_REFUSED = "Refused";
	public final static String IMAGE_IMPORT_STATUS_IMPORTING = "Importing";
	public final static String IMAGE_IMPORT_STATUS_IMPORTED = "Imported";
	public final static String IMAGE_IMPORT_STATUS_ERRORED = "Errored";
	public final static String IMAGE_IMPORT_STATUS_INVALID = "Invalid";

	public final static String PICTURE_STATUS_PENDING = "Pending";
	public final static String PICTURE_STATUS_ONLINE = "Online";
	public final static String PICTURE_STATUS_REFUSED = "Refused";
    public final static String PICTURE_STATUS_AUTO_SUBMITTABLE = "Ready to submit";
	public final static String PICTURE_STATUS_UNFINISHED = "Unfinished";

	/**
	 * Intent action broadcast locally by authErrorResponse when a request gives up because
	 * re-authentication could not restore a valid token.
	 */
	public final static String ACTION_INVALID_TOKEN = "invalid_token_action";

	public static final String CLIENT_IMPORT_STATUS_IMPORTED = "Imported";
	public static final String CLIENT_IMPORT_STATUS_IMPORTING = "Importing";
	public static final String CLIENT_IMPORT_STATUS_ERRORED = "Errored";
	public static final String CLIENT_IMPORT_STATUS_NOT_AUTHENTICATED = "NotAuthenticated";
	public static final String CLIENT_IMPORT_STATUS_AUTHENTICATED = "Authenticated";
	public static final String CLIENT_IMPORT_STATUS_NOT_ALLOWED = "NotAllowed";

	public final static String IMPORT_SITE_GOOGLE = "google";
	public final static String IMPORT_SITE_INSTAGRAM = "instagram";

	private final static String TAG = "Connection";
	/**
	 * Guarded by authLock in the reauth loops. isAuthenticating is true while one thread re-logs
	 * in, and the others wait on authLock. isAuthenticated records that the current token is
	 * believed valid, so a thread that failed with an older token skips logging in again.
	 */
	private static boolean isAuthenticating = false;
	private static boolean isAuthenticated = false;

	/**
	 * In-memory session state read by every request. The tokens and URL are filled by
	 * setCredentials, either from the caller or from storeAuthInfo after a successful login.
	 */
	private static String sUsername;
	private static String sPassword;
	private static String sToken;
	private static String sSessionUrl;
	private static String sAnonymousToken;
	/**
	 * Monitor for the two auth flags and for wait/notifyAll between threads that hit an auth error
	 * at the same time.
	 */
	private static final Object authLock = new Object();

	public static final int CONNECTION_ERROR = -1;

	public static final int NO_ERROR = 0;
	/**
	 * Inclusive range of server codes that isTokenInvalid treats as a bad or expired token,
	 * together with ERR_CODE_INVALID_AUTH_TOKEN.
	 */
	public static final int ERR_CODE_INVALID_AUTH_FIRST = 200;
	public static final int ERR_CODE_INVALID_AUTH_LAST = 208;

    /**
     * Inclusive range checked by tooManyRequests; for example, 302 and 309 match, 310 does not.
     */
    public static final int ERR_CODE_TOO_MANY_REQUESTS_FIRST = 302;
    public static final int ERR_CODE_TOO_MANY_REQUESTS_LAST = 309;

    public static final int ERR_CODE_INVALID_AUTH_TOKEN = 300;
	public static final int ERR_CODE_PLEASE_PROVIDE_EMAIL = 3000;
	public static final int ERR_CODE_EMAIL_TAKEN = 3002;
	public static final int ERR_CODE_INVALID_EMAIL = 3001;
	public static final int ERR_CODE_INVALID_TICKET = 4802;
	public static final int ERR_CODE_IMAGE_NOT_PROCESSED_YET = 4803;
	public static final int ERR_CODE_UPLOADED_IMAGE_NOT_PROCESSED = 1601;
	public static final int ERR_CODE_REQUEST_IN_PROGRESS = 4705;

	public static final int ERR_CODE_IMPORT_SITE_NOT_AUTHENTICATED = 5101;
	public static final int ERR_CODE_IMPORT_SITE_IMPORTING = 5102;
	public static final int ERR_CODE_IMPORT_IMAGE_NOT_PROCESSED = 5405;

	/**
	 * Stores the anonymous token in user preferences
	 * @param token Anonymous access token
	 */
	private static void persistAnonymousToken(String token) {
		// Only writes preferences; storeAuthInfo separately updates the in-memory field through
		// setCredentials.
		App.getInstance().getPreferences().setAnonymousToken(token);
	}

	/**
	 * Stores the auth token in user preferences
	 * @param token Access token
	 */
	private static void persistToken(String token) {
		App.getInstance().getPreferences().setToken(token);
	}

	/**
	 * Stores the service url in user preferences
	 * @param serviceUrl API service url
	 */
	private static void persistSessionUrl(String serviceUrl) {
		App.getInstance().getPreferences().setSessionUrl(serviceUrl);
	}

	/**
	 * Sets the connection credentials; null values leave the current ones unchanged
	 * @param username User name or email
	 * @param password User password
	 * @param anonymousToken Anonymous access token
	 * @param token Access token
	 * @param sessionUrl API service url
	 */
	public static void setCredentials(String username, String password, String anonymousToken, String token, String sessionUrl) {
		// Each argument is applied only when non-null, so storeAuthInfo can replace just one token
		// and the URL while keeping the username and password.
		if (username != null)
			sUsername = username;
		if (password != null)
			sPassword = password;
		if (anonymousToken != null)
			sAnonymousToken = anonymousToken;
		if (token != null)
			sToken = token;
		if (sessionUrl != null)
			sSessionUrl = sessionUrl;
		// When a debug API URL is defined it overrides any session URL, including one just
		// returned by the server, so every request goes there.
		if (Debug.DEBUG_API_URL != null) {
			sSessionUrl = Debug.DEBUG_API_URL;
		}
	}

	/**
	 * Shared failure path for both reauth loops. It relies on HttpConnector.errorResponse(true)
	 * producing an ApiCombinedResponse, because the combined loop casts the result.
	 */
	private static ApiResponse authErrorResponse(boolean combined, boolean invalidToken) {
        // The broadcast is sent only when the token is judged unrecoverable. An interrupted wait
        // passes false, so no invalid-token event is raised for it.
        if (invalidToken) {
            RemoteLog.d(TAG, new Exception("Connection invalid login"));
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(ACTION_INVALID_TOKEN));
        }
		return HttpConnector.errorResponse(combined);
	}

	/**
	 * Retry loop for batched calls that uses only the user token and user/password login. Unlike
	 * the single-request loop, it never falls back to the anonymous token.
	 */
	private static ApiCombinedResponse executeCombinedRequestWithReauth(ApiCombinedRequest combinedRequest) {
		ApiCombinedResponse combinedResponse;
		// Each pass waits out any login in progress, tries the call with the current token, and on
		// an auth error either logs in once and loops again or returns an error.
		while (true) {
			synchronized(authLock) {
				// One wait per pass is enough: after waking, the thread simply retries with
				// whatever token is stored now.
				if (isAuthenticating) {
					try {
						authLock.wait();
					} catch (InterruptedException e) {
						// Interruption ends the call with an error response and no broadcast, so a
						// cancelled worker does not log the user out.
						return (ApiCombinedResponse) authErrorResponse(true, false);
					}
				}
			}
			// Snapshot of the token used for this attempt, compared later to tell whether another
			// thread has already replaced it.
			String token = sToken;
			// A null or empty token or URL skips the network call and goes straight to logging in,
			// which covers the first request after start-up.
			if (token != null && sSessionUrl != null && token.length() > 0 && sSessionUrl.length() > 0) {
				combinedResponse = HttpConnector.executeCombinedRequest(sSessionUrl, token, combinedRequest);
				// Any code outside the auth-error set, including other failures, is returned to
				// the caller unchanged; only auth errors lead to re-login.
				if (!isTokenInvalid(combinedResponse.code))
					return combinedResponse;
			}
			synchronized(authLock) {
				// Marks the session invalid only if the failing token is still the stored one. For
				// example, threads A and B both fail with token T; A logs in and stores T2 with
				// isAuthenticated true. B then sees T differs from T2, leaves the flag set, skips
				// logging in and loops to retry with T2.
				if (TextUtils.equals(token, sToken))
					isAuthenticated = false;
				// Only one thread performs the login, because the check and the setting of
				// isAuthenticating happen under authLock.
				if (!isAuthenticating && !isAuthenticated) {
					isAuthenticating = true;
					ApiResponse authResp = null;
					// Without a stored username and password, authResp stays null and the call
					// fails.
					if (!TextUtils.isEmpty(sUsername) && !TextUtils.isEmpty(sPassword))
						authResp = authenticate(sUsername, sPassword);
					if (authResp != null && authResp.isSuccess())
						isAuthenticated = true;
					isAuthenticating = false;
					// Wakes every thread blocked at the top of either reauth loop, whether or not
					// the login succeeded.
					authLock.notifyAll();
					if (authResp != null && authResp.isSuccess()) {
						continue;
					}
					else { // sUsername or sPassword empty or auth fails
                        // Unlike the single-request loop, this branch always broadcasts an invalid
                        // token, even when no login was attempted for lack of credentials.
                        return (ApiCombinedResponse) authErrorResponse(true, true);
					}
				}
			}
		}
	}

	/**
	 * Core single-request retry loop. When authenticate is true it uses the anonymous token and
	 * anonymous login; otherwise it uses the user token and user/password login. When path is set,
	 * that file is attached under pathKey.
	 */
	private static ApiResponse executeRequestWithReauth(boolean authenticate, String endpoint, JSONObject data, String path, String pathKey) {
		// Per-thread log tag, for example "Connection42" for thread id 42, so interleaved retries
		// from several threads can be told apart.
		String LOG_TAG = TAG + Thread.currentThread().getId();
		ApiResponse response = null;
		while (true) {
			// First wait for the anything in progress, then start the call if not authenticating
			synchronized(authLock) {
				if (isAuthenticating) {
					try {
						Log.d(LOG_TAG, endpoint + ": auth in progress, waiting");
						authLock.wait();
						Log.d(LOG_TAG, endpoint + ": done waiting");
					} catch (InterruptedException e) {
						Log.d(LOG_TAG, endpoint + ": interrupted");
						return authErrorResponse(false, false);
					}
				}
			}
			// The token is read fresh on each pass, so a token stored by another thread's login is
			// picked up on the retry.
			String token = authenticate ? sAnonymousToken : sToken;
			if (token != null && sSessionUrl != null && token.length() > 0 && sSessionUrl.length() > 0) {
				Log.d(LOG_TAG, endpoint + ": executing");
				// Without a path the request carries only the JSON data; with one, HttpConnector
				// also receives the file path and the form key for it.
				if (TextUtils.isEmpty(path))
					response = HttpConnector.executeRequest(sSessionUrl, endpoint, token, data);
				else
					response = HttpConnector.executeRequest(sSessionUrl, endpoint, token, data, path, pathKey);
				// Success here means "not an auth error". Server errors such as invalid email or
				// too many requests are returned for the caller to handle.
				if (!isTokenInvalid(response.code)) {
					Log.d(LOG_TAG, endpoint + ": executed successfully");
					return response; // success!
				}
			}
			// We failed, start authenticating if not currently authenticating
			synchronized(authLock) {
				// Same stale-token test as the combined loop, comparing against whichever token
				// type this call uses.
				if (TextUtils.equals(token, authenticate ? sAnonymousToken : sToken))
					isAuthenticated = false;
				if (!isAuthenticating && !isAuthenticated) {
					ApiResponse authResp = null;
					isAuthenticating = true;
					// Anonymous login needs no stored credentials, so the anonymous branch always
					// attempts a login.
					if (authenticate) {
						Log.d(LOG_TAG, endpoint + ": authenticate anonymously");
						authResp = authenticateAnonymously();
					}
					else {
						if (!TextUtils.isEmpty(sUsername) && !TextUtils.isEmpty(sPassword)) {
							Log.d(LOG_TAG, endpoint + ": authenticate " + sUsername);
							authResp = authenticate(sUsername, sPassword);
						}
					}
					Log.d(LOG_TAG, endpoint + ": done authenticating");
					// isAuthenticated is left false on failure, so the next thread that fails will
					// try logging in again instead of looping on a bad token.
					if (authResp != null && authResp.isSuccess())
						isAuthenticated = true;
					// We're done with authenticating!
					isAuthenticating = false;
					authLock.notifyAll();
					if (authResp == null || !authResp.isSuccess()) {
						// We couldn't possibly authenticate, so just go with it
						RemoteLog.d(LOG_TAG, endpoint + ": error authenticating, " + (authResp == null ? "null response" : authResp.rawData));
						// Broadcasts an invalid token only when the server actually answered the
						// login (rawData present). A missing response or missing credentials
						// returns a plain error without the event.
						return authErrorResponse(false, authResp != null && authResp.rawData != null);
					}
				}
			}
			// Reached after a successful login, or when another thread had already logged in or
			// was logging in; the next pass waits if needed and retries.
			Log.d(LOG_TAG, endpoint + ": looping");
		}
	}

	private static ApiResponse executeRequestWithReauth(boolean authenticate, String endpoint, JSONObject data) {
		return executeRequestWithReauth(authenticate, endpoint, data, null, null);
	}

	/**
	 * Converts name/value pairs into one flat JSON object so all endpoints share the JSON-based
	 * loop. A null list sends an empty object.
	 */
	private static ApiResponse executeRequestWithReauth(boolean authenticate, String endpoint, List<NameValuePair> data, String path, String pathKey) {
		JSONObject result = new JSONObject();
		if (data != null) {
			try {
				for (NameValuePair pair : data) {
					// A repeated name overwrites the earlier value, so only the last pair with a
					// given name is sent.
					result.put(pair.getName(), pair.getValue());
				}
			} catch (JSONException exception) {
				// A conversion failure returns an error response without any network call or
				// login.
				exception.printStackTrace();
				return HttpConnector.errorResponse(false);
			}
		}
		return executeRequestWithReauth(authenticate, endpoint, result, path, pathKey);
	}

	private static ApiResponse executeRequestWithReauth(boolean authenticate, String endpoint, List<NameValuePair> data) {
		return executeRequestWithReauth(authenticate, endpoint, data, null, null);
	}

	/**
	 * Applies only to successful responses. optString returns an empty string for a missing key,
	 * and an empty token or URL stored here makes the next request skip the call and log in again.
	 */
	private static void storeAuthInfo(boolean anonymous, ApiResponse response) {
		if (response != null && response.isSuccess()) {
			JSONObject jsonData = response.data;
			String apiurl = jsonData.optString("APIUrl");
			String token = jsonData.optString("AuthToken");
			if (anonymous) {
				persistAnonymousToken(token);
				persistSessionUrl(apiurl);
				setCredentials(null, null, token, null, apiurl);
			} else {
				persistToken(token);
				persistSessionUrl(apiurl);
				setCredentials(null, null, null, token, apiurl);
			}
		}
	}

	/**
	 * Login always goes to this fixed endpoint, or to the debug URL, rather than the session URL;
	 * the session URL is only learned from the login reply.
	 */
	private static String getAuthenticationAPIURL() {
		if (Debug.DEBUG_API_URL != null) {
			return Debug.DEBUG_API_URL;
		}
		return "https://api.photostock.example/api/";
	}

	/**
	 * Call authentication anonymously and store anonymous token for the connection
	 * @return API Response
	 */
	public static synchronized ApiResponse authenticateAnonymously() {
		ApiResponse response;
		// Identifies the client as "<package name> v<app version>". The same string is used for
		// user login.
		String applicationId = App.getInstance().getPackageName() + " v" + App.getInstance().getAppVersion();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ApplicationId", applicationId));
		// A null token is passed because this call is what obtains a token.
		response = HttpConnector.executeRequest(getAuthenticationAPIURL(), "Authenticate", null, params);
		storeAuthInfo(true, response);
		return response;
	}

	/**
	 * Call authentication request with user credentials and store token for the connection
	 * @param username User name or email
	 * @param password User password
	 * @return API Response
	 */
	public static synchronized ApiResponse authenticate(String username, String password) {
		// Set for the whole login and cleared at the end. This method synchronizes on the class,
		// not on authLock, so it also serializes direct callers with one another.
		isAuthenticating = true;
		ApiResponse response;
		String applicationId = App.getInstance().getPackageName() + " v" + App.getInstance().getAppVersion();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ApplicationId", applicationId));
		// A login name containing "@" is sent as Email, otherwise as Username; resetPassword uses
		// the same rule.
		if (username.contains("@")) {
			params.add(new BasicNameValuePair("Email", username));
		} else {
			params.add(new BasicNameValuePair("Username", username));
		}
		params.add(new BasicNameValuePair("Password", password));
		// On success, storeAuthInfo saves the user token and session URL in preferences and memory
		// before the response is returned.
		response = HttpConnector.executeRequest(getAuthenticationAPIURL(), "Authenticate", null, params);
		storeAuthInfo(false, response);
		isAuthenticating = false;
		return response;
	}

	public static ApiResponse registerUser(String username, String password, String email) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Username", username));
		params.add(new BasicNameValuePair("Password", password));
		params.add(new BasicNameValuePair("Email", email));
		params.add(new BasicNameValuePair("AppOS", "Android"));
		// Passing true selects the anonymous token, since account creation happens before the user
		// has a login token.
		response = executeRequestWithReauth(true, "CreateAccount", params);
		return response;
	}

	public static ApiResponse checkUsername(String username) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Username", username));
		// Username and email checks also run under the anonymous token, so they work before login.
		response = executeRequestWithReauth(true, "CheckUsername", params);
		return response;
	}

	public static ApiResponse checkEmail(String email) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Email", email));
		response = executeRequestWithReauth(true, "CheckEmail", params);
		return response;
	}

	public static ApiResponse resetPassword(String username) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		if (username.contains("@")) {
			params.add(new BasicNameValuePair("Email", username));
		} else {
			params.add(new BasicNameValuePair("Username", username));
		}
		// Password recovery uses the anonymous token because the user cannot log in.
		response = executeRequestWithReauth(true, "RecoverPassword", params);
		return response;
	}

	public static ApiResponse getAccountInfo(Date lastAccess) {
		return getAccountInfo(lastAccess, false);
	}

	public static ApiResponse getAccountInfo(Date lastAccess, boolean forceNoProfileInfo) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		// Sends LastAccess as "yyyy-MM-dd HH:mm:ss" in US locale digits and the device's default
		// time zone; a null date omits the field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		if (lastAccess != null)
			params.add(new BasicNameValuePair("LastAccess", sdf.format(lastAccess)));

		// Adds a flag only when forceNoProfileInfo is true; the false case sends nothing extra.
		if (forceNoProfileInfo)
			params.add(new BasicNameValuePair("_ForceNoProfileInfo", "1"));

		response = executeRequestWithReauth(false, "GetAccountInfo", params);
		return response;
	}

	public static ApiResponse getAccountLists() {
		// The cast picks the JSONObject overload, so null is passed as the request data rather
		// than being converted to an empty object.
		return executeRequestWithReauth(false, "GetAccountLists", (JSONObject) null);
	}

	public static ApiResponse getModelReleases(int page, int pageSize) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		// The same paging trio (Page, PageSize, ReturnType "Array") is used by most list endpoints
		// below.
		params.add(new BasicNameValuePair("ReturnType", "Array"));

		response = executeRequestWithReauth(false, "GetModelReleases", params);
		return response;
	}

	public static ApiResponse getModelReleaseLists() {
		return executeRequestWithReauth(false, "GetModelReleaseLists", new ArrayList<NameValuePair>());
	}

	public static ApiResponse updateAccount(String accountName, String oldPassword, String newPassword, String website, String photoPath) {
		List<NameValuePair> params = new ArrayList<>();
		// Only non-null fields are sent, so the server leaves omitted ones alone. A password
		// change needs both the old and the new password, otherwise neither is sent.
		if (accountName != null) {
			params.add(new BasicNameValuePair("Name", accountName));
		}
		if (oldPassword != null && newPassword != null) {
			params.add(new BasicNameValuePair("OldPassword", oldPassword));
			params.add(new BasicNameValuePair("Password", newPassword));
		}
		if (website != null) {
			params.add(new BasicNameValuePair("Website", website));
		}
		// A photo path switches to the file-upload form of the call, with the file under the key
		// "Face".
		if (photoPath != null) {
			return executeRequestWithReauth(false, "UpdateAccountInfo", params, photoPath, "Face");
		} else {
			return executeRequestWithReauth(false, "UpdateAccountInfo", params);
		}
	}

	public static ApiResponse getEarnings(int page, int pageSize) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		// Image and video entries are both requested.
		params.add(new BasicNameValuePair("Images", "1"));
		params.add(new BasicNameValuePair("Videos", "1"));

		response = executeRequestWithReauth(false, "GetEarnings", params);

		return response;
	}

	public static ApiResponse getOnlineFiles(int page, int pageSize) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("Images", "1"));
		params.add(new BasicNameValuePair("Videos", "1"));

		response = executeRequestWithReauth(false, "GetOnlineFiles", params);

		return response;
	}

	/**
	 * Fetches four image lists in one combined request and goes through the user-token reauth loop
	 * as a single unit.
	 */
	public static ApiCombinedResponse pendingRequests(int page, int pageSize, boolean loadFromTheStart) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));

		if (loadFromTheStart)
			params.add(new BasicNameValuePair("StartPage", "1"));

        // These three requests share the same params list instance; processingParams is copied
        // first so that OrderBy reaches only the unfinished-files request.
        ApiRequest autoSubmittableRequest = new ApiRequest("GetAutoSubmittableImages", params);
        ApiRequest pendingRequest = new ApiRequest("GetPendingImages", params);
        ApiRequest refusedRequest = new ApiRequest("GetRefusedImages", params);
		List<NameValuePair> processingParams = new ArrayList<>(params);
		processingParams.add(new BasicNameValuePair("OrderBy", "OldestUploads"));
		ApiRequest processingRequest = new ApiRequest("GetUnfinishedFiles", processingParams);

        ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
        // Sub-requests are added in this order: auto-submittable, unfinished, pending, refused.
        combinedRequest.add(autoSubmittableRequest);
        combinedRequest.add(processingRequest);
        combinedRequest.add(pendingRequest);
        combinedRequest.add(refusedRequest);

        return executeCombinedRequestWithReauth(combinedRequest);
	}

	public static ApiResponse getAutoSubmittableImages(int page, int pageSize, boolean loadFromTheStart) {
		Log.d("IMPORT", "getAutoSubmittableImages [page=" + page + ", pagesize = " + pageSize + ", loadFromStart = " + loadFromTheStart + "]");
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));
		if (loadFromTheStart)
			params.add(new BasicNameValuePair("StartPage", "1"));

		// Standalone version of the first sub-request in pendingRequests, with identical
		// parameters.
		response = executeRequestWithReauth(false, "GetAutoSubmittableImages", params);

		return response;
	}

	public static ApiResponse getUnfinishedFiles(int page, int pageSize, boolean loadFromTheStart) {
		Log.d("IMPORT", "getUnfinishedFiles [page=" + page + ", pagesize = " + pageSize + ", loadFromStart = " + loadFromTheStart + "]");

		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		// Same extra OrderBy that pendingRequests adds only to its unfinished-files sub-request.
		params.add(new BasicNameValuePair("OrderBy", "OldestUploads"));
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));
		if (loadFromTheStart)
			params.add(new BasicNameValuePair("StartPage", "1"));

		response = executeRequestWithReauth(false, "GetUnfinishedFiles", params);

		return response;
	}


	public static ApiResponse getPendingImages(int page, int pageSize, boolean loadFromTheStart) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));
		if (loadFromTheStart)
			params.add(new BasicNameValuePair("StartPage", "1"));
		response = executeRequestWithReauth(false, "GetPendingImages", params);

		return response;
	}

	public static ApiResponse getPendingFile(String imageId, String videoId) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		// Either id may be null and is then left out, so the caller chooses image or video by
		// which id it provides.
		if (imageId != null)
			params.add(new BasicNameValuePair("ImageId", imageId));
		if (videoId != null)
			params.add(new BasicNameValuePair("VideoId", videoId));

		response = executeRequestWithReauth(false, "GetPendingFile", params);

		return response;
	}

	public static ApiResponse getRefusedImages(int page, int pageSize, boolean loadFromTheStart) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		params.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));
		if (loadFromTheStart)
			params.add(new BasicNameValuePair("StartPage", "1"));

		response = executeRequestWithReauth(false, "GetRefusedImages", params);

		return response;
	}

	public static ApiResponse cancelPendingImage(int imageId) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		// The int id is sent as its decimal string.
		params.add(new BasicNameValuePair("ImageId", String.valueOf(imageId)));
		response = executeRequestWithReauth(false, "CancelPendingImage", params);
		return response;
	}

	public static ApiResponse suggestImageIdInfo(String imageId) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ImageId", imageId));
		// Same endpoint as suggestImageFileInfo, but it identifies an image already on the server
		// instead of uploading a file.
		response = executeRequestWithReauth(false, "SuggestImageInfo", params);

		return response;
	}

	public static ApiResponse suggestImageFileInfo(String filename) {
		// Uploads the local file under the key "Image" with no other fields.
		return executeRequestWithReauth(false, "SuggestImageInfo", new ArrayList<NameValuePair>(), filename, "Image");
	}

	public static ApiResponse getImageSuggestedInfo(String ticket) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("TicketId", ticket));
		response = executeRequestWithReauth(false, "GetImageSuggestedInfo", params);

		return response;
	}

	public static ApiCombinedResponse getUploadedFilesInfo(List<String> filenames) {
        ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
		// Adds one sub-request per filename in list order; an empty list produces a combined
		// request with no entries.
		for (String filename : filenames) {
			Log.d("IMPORT", "getUploadedFileInfo, filename = " + filename);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("FileName", filename));
			params.add(new BasicNameValuePair("AppOS", "Android"));
            combinedRequest.add(new ApiRequest("GetUploadedFileInfo", params));
		}
		return executeCombinedRequestWithReauth(combinedRequest);
	}

    public static ApiResponse setImportImageFileName(String filename, String site, String siteimageid) {
        Log.d("IMPORT", "setImportImageFileName, filename = " + filename + ", siteimageid = " + siteimageid);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("FileName", filename));
        params.add(new BasicNameValuePair("Site", site));
        params.add(new BasicNameValuePair("SiteId", siteimageid));
        // Links an uploaded file name to an item on an import site, identified by site name and
        // site image id.
        return executeRequestWithReauth(false, "SetImportImageFileName", params);
    }

	public static ApiResponse getUploadedFileInfo(String filename) {
		ApiResponse response;
		Log.d("IMPORT", "getUploadedFileInfo, filename = " + filename);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("FileName", filename));
		// Unlike the batched version, this sends one request through the single-request loop.
		params.add(new BasicNameValuePair("AppOS", "Android"));
		response = executeRequestWithReauth(false, "GetUploadedFileInfo", params);

		return response;
	}

	public static ApiResponse sendMessage(String email, String message) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Email", email));
		params.add(new BasicNameValuePair("Message", message));
		response = executeRequestWithReauth(false, "Contact", params);
		return response;
	}

	public static ApiResponse updateImageData(Picture picture) {
		// By default both the license fields and the Keymaster fields are sent.
		return updateImageData(picture, true, true);
	}

	public static ApiResponse updateImageData(Picture picture, boolean updateLicense, boolean updateKeymaster) {
		JSONObject jsonObject = new JSONObject();
        ApiResponse response = new ApiResponse();
		try {
			// The id is sent as a string even though the server id is numeric on the Picture.
			jsonObject.put("AppOS", "Android");
			jsonObject.put("ImageId", String.valueOf(picture.getServerId()));
			// License and ExtendedLicenses are included or left out together, both controlled by
			// updateLicense.
			if (updateLicense)
				jsonObject.put("License", picture.getLicense().getValue());
			jsonObject.put("Title", picture.getTitle());
			jsonObject.put("Description", picture.getDescription());
			jsonObject.put("Keywords", picture.getKeywords());
			// KeymasterComments is added only when the flag is "1"; a "0" sends no comments field.
			if (updateKeymaster) {
				jsonObject.put("Keymaster", picture.isKeymaster() ? "1" : "0");
				if (picture.isKeymaster())
					jsonObject.put("KeymasterComments", picture.getKeymasterComments());
			}
			// Every extended license type is sent with value 1, regardless of the picture.
			if (updateLicense) {
				jsonObject.put("ExtendedLicenses",
						new JSONObject()
								.put("SR-EL", 1)
								.put("P-EL", 1)
								.put("W-EL", 1)
								.put("U-EL", 1)
								.put("I-EL", 1)
				);
			}
		} catch (JSONException e) {
			// If any put fails, the fields added so far are still sent below.
			e.printStackTrace();
		}
		response = executeRequestWithReauth(false, "UpdateFileInfo", jsonObject);
		return response;
	}

	public static ApiResponse uploadModelRelease(Person person) {
		List<NameValuePair> params = new ArrayList<>();
		// Gender, country, age groups and ethnics go through String.valueOf, so a null object
		// becomes the text "null" instead of throwing.
		params.add(new BasicNameValuePair("FirstName", person.getFirstName()));
		params.add(new BasicNameValuePair("LastName", person.getLastName()));
		params.add(new BasicNameValuePair("Gender", String.valueOf(person.getGender())));
		params.add(new BasicNameValuePair("Country", String.valueOf(person.getCountry())));
		params.add(new BasicNameValuePair("AgeGroup", String.valueOf(person.getAgeGroups())));
		params.add(new BasicNameValuePair("Ethnics", String.valueOf(person.getEthnics())));
		// The release file at the person's local path is uploaded under the key "ModelRelease"
		// together with these fields.
		return executeRequestWithReauth(false, "UploadRelease", params, person.getLocalPath(), "ModelRelease");
	}

	public static ApiResponse setPictureModelReleases(Picture picture) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ImageId", String.valueOf(picture.getServerId()));
            String[] models = {};
			if (!TextUtils.isEmpty(picture.getServerModels())) {
				// Splits a comma list and drops the spaces around each comma; for example, "12 ,
				// 34,56" becomes 12, 34 and 56. A null or empty value sends an empty array.
				models = picture.getServerModels().split(" *, *");
            }
            JSONArray jsonArray = new JSONArray();
            for (String model : models) {
                jsonArray.put(model);
            }
			jsonObject.put("ModelReleaseIds", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(false, "SetImageModelReleases", jsonObject);
	}

	/**
	 * Register a device for Push Notifications at the Main  API endpoint
	 * @param deviceToken  push registration token
	 * @param authToken  user authentication token
	 * @return API Response
	 */
	public static ApiResponse registerPushNotification(String deviceToken, String authToken) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("AppOS", "Android"));
		// Device details come from the App instance, so this needs the application to be
		// initialised.
		params.add(new BasicNameValuePair("AppName", App.getInstance().getFcmAppName()));
		params.add(new BasicNameValuePair("AppVersion", App.getInstance().getAppVersion()));
		params.add(new BasicNameValuePair("DeviceUId", App.getInstance().getUniqueDeviceId()));
		// The user token is sent as a field as well, separate from the token the reauth loop uses
		// for the request itself.
		params.add(new BasicNameValuePair("AuthToken", authToken));
		params.add(new BasicNameValuePair("DeviceToken", deviceToken));
		params.add(new BasicNameValuePair("DeviceName", App.getInstance().getDeviceName()));
		params.add(new BasicNameValuePair("DeviceModel", App.getInstance().getDeviceModel()));
		params.add(new BasicNameValuePair("DeviceVersion", App.getInstance().getDeviceVersion()));
		response = executeRequestWithReauth(false, "RegisterDevice", params);
		return response;
	}

	public static ApiResponse unregisterPushNotification(String deviceToken, String authToken) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("AppOS", "Android"));
		params.add(new BasicNameValuePair("DeviceToken", deviceToken));
		params.add(new BasicNameValuePair("AuthToken", authToken));
		// Unregistering sends only the OS, the device token and the auth token.
		response = executeRequestWithReauth(false, "UnregisterDevice", params);
		return response;
	}

	public static ApiResponse deletePendingImage(int id) {
		ApiResponse response;
		Log.d("IMPORT", "deletePendingImage, image id = " + id);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ImageId", String.valueOf(id)));
		response = executeRequestWithReauth(false, "DeletePendingImage", params);
		return response;
	}

	public static ApiResponse getOnlineFile(String id, String videoId) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		if (id != null)
			params.add(new BasicNameValuePair("ImageId", id));
		if (videoId != null)
			params.add(new BasicNameValuePair("VideoId", videoId));

		// As with getPendingFile, whichever id is non-null selects image or video.
		response = executeRequestWithReauth(false, "GetOnlineFile", params);
		return response;
	}

	public static ApiResponse getEarningsHistoryForImage(String id, String videoId) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		if (id != null)
			params.add(new BasicNameValuePair("ImageId", id));
		if (videoId != null)
			params.add(new BasicNameValuePair("VideoId", videoId));

		// Reuses the paged earnings endpoint, filtered by one file id instead of page parameters.
		response = executeRequestWithReauth(false, "GetEarnings", params);
		return response;
	}

	public static ApiResponse getModelReleaseImages(String id, int page) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ModelReleaseId", id));
		params.add(new BasicNameValuePair("Page", String.valueOf(page)));
		// Page size is fixed at 20 for this list.
		params.add(new BasicNameValuePair("PageSize", String.valueOf(20)));
		params.add(new BasicNameValuePair("ReturnType", "Array"));
		response = executeRequestWithReauth(false, "GetModelReleaseImages", params);
		return response;
	}

	public static ApiResponse updateProfile(Profile profile) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		// The name is sent as first and last name joined by one space.
		String accountName = profile.getFirstName() + " " + profile.getLastName();
		params.add(new BasicNameValuePair("Name", accountName));
		params.add(new BasicNameValuePair("Company", profile.getCompany()));
		params.add(new BasicNameValuePair("City", profile.getCity()));
		params.add(new BasicNameValuePair("Phone", profile.getPhone()));
		params.add(new BasicNameValuePair("State", profile.getStateCode()));
		params.add(new BasicNameValuePair("Address", profile.getAddress()));
		params.add(new BasicNameValuePair("CountryId", profile.getCountryCode()));
		params.add(new BasicNameValuePair("ZipCode", profile.getZipCode()));
		// A photo value that does not start with "http" is treated as a local file and uploaded as
		// "Face". A remote URL or null sends only the text fields.
		if (profile.getPhotoUrl() != null && !profile.getPhotoUrl().startsWith("http")) {
			response = executeRequestWithReauth(false, "UpdateAccountInfo", params, profile.getPhotoUrl(), "Face");
		} else {
			response = executeRequestWithReauth(false, "UpdateAccountInfo", params);
		}
		return response;
	}

	public static ApiResponse getFileCategories(String imageId, String videoId) {
		ApiResponse response;
		JSONObject jsonObject = new JSONObject();
		try {
			// Same optional image/video id pattern, built directly as JSON.
			if (imageId != null)
				jsonObject.put("ImageId", imageId);
			if (videoId != null)
				jsonObject.put("VideoId", videoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response = executeRequestWithReauth(false, "GetFileCategories", jsonObject);
		return response;
	}

	public static ApiResponse setFileCategories(Picture file) {
		ApiResponse response;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ImageId", String.valueOf(file.getServerId()));
            JSONArray jsonArray = new JSONArray();
            // Category ids are sent in the Picture's index order; zero categories sends an empty
            // array.
            for (int i = 0; i < file.getCategoriesCount(); i++) {
                jsonArray.put(file.getCategory(i));
            }

			jsonObject.put("CategoryIds", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response = executeRequestWithReauth(false, "SetFileCategories", jsonObject);
		return response;
	}

	public static ApiResponse getCategories() {
		ApiResponse response;
		// An empty list converts to an empty JSON object.
		response = executeRequestWithReauth(false, "GetCategories", new ArrayList<NameValuePair>());
		return response;
	}

	public static int ping() throws IOException {
		// Pings the current session URL directly, with no token and no re-login.
		return HttpConnector.ping(sSessionUrl);
	}

	public static ApiResponse getCommunityStats() {
		return executeRequestWithReauth(false, "GetCommunityStats", new JSONObject());
	}

	public static ApiResponse downloadModelRelease(String releaseId) {
		JSONObject jsonObject = new JSONObject();
		try {
			// String.valueOf turns a null id into the text "null".
			jsonObject.put("ModelReleaseId", String.valueOf(releaseId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(false, "DownloadModelRelease", jsonObject);
	}

	public static ApiResponse getTitleOriginality(TitleOriginalityCheckEvent event) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("Title", event.getTitle());
			// The image id is taken as the event stores it, with no string conversion.
			jsonObject.put("ImageId", event.getImageId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return executeRequestWithReauth(false, "GetTitleOriginality", jsonObject);
	}

	public static ApiResponse getImportStatus(String siteName) {
		ApiResponse response;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Site", siteName));
		response = executeRequestWithReauth(false, "GetImportStatus", params);
		return response;
	}

	public static ApiResponse getImportImages(Map<String, String> params, boolean loadFromTheStart) {
		ApiResponse response;

		// Reads the request settings from the map by key. Page and PageSize are always sent, even
		// when missing from the map.
		String siteName = params.get("Site");
		String page = params.get("Page");
		String pageSize = params.get("PageSize");

		String minId = params.get("MinImportId");
		String maxId = params.get("MaxImportId");
		String status = params.get("Status");

        Log.d("IMPORT", "getImportImages, site = " + siteName + ", page = " + page);

		List<NameValuePair> paramList = new ArrayList<>();
		paramList.add(new BasicNameValuePair("Site", siteName));
		paramList.add(new BasicNameValuePair("Page", page));
		paramList.add(new BasicNameValuePair("PageSize", pageSize));
		paramList.add(new BasicNameValuePair("ReturnType", "Array"));

		// Import id bounds and status are optional filters, added only when non-empty.
		if (!StringUtils.isEmpty(minId))
			paramList.add(new BasicNameValuePair("MinImportId", minId));

		if (!StringUtils.isEmpty(maxId))
			paramList.add(new BasicNameValuePair("MaxImportId", maxId));

		if (!StringUtils.isEmpty(status))
			paramList.add(new BasicNameValuePair("Status", status));

		// StartPage is sent only when loading from the start, as in the other paged list calls.
		if (loadFromTheStart)
			paramList.add(new BasicNameValuePair("StartPage", "1"));
		response = executeRequestWithReauth(false, "GetImportImages", paramList);
		return response;
	}

	private static List<NameValuePair> getImportImageParams(String siteName, String siteId) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Site", siteName));
		params.add(new BasicNameValuePair("SiteId", siteId));
		return params;
	}

	private static List<NameValuePair> getImportImageParams(List<String> data) {
		// Each entry must hold the site name at index 0 and the site id at index 1; shorter lists
		// throw IndexOutOfBoundsException.
		return getImportImageParams(data.get(0), data.get(1));
	}

	public static ApiCombinedResponse importImages(List<List<String>> importImagesData) {
		ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
		// One ImportImage sub-request per entry, all sent together through the combined reauth
		// loop.
		for (List<String> data : importImagesData) {
			List<NameValuePair> params = getImportImageParams(data);
            combinedRequest.add(new ApiRequest("ImportImage", params));
        }
		return executeCombinedRequestWithReauth(combinedRequest);
	}

	public static ApiResponse fetchOlderImportImages(String siteName) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Site", siteName));
		return executeRequestWithReauth(false, "FetchOlderImportImages", params);
	}

	public static ApiCombinedResponse setImportImagesSubmitted(List<List<String>> importImagesData) {
		ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
		// Same per-entry layout as importImages, marking each listed image as submitted.
		for (List<String> data : importImagesData) {
			List<NameValuePair> params  = getImportImageParams(data);
			combinedRequest.add(new ApiRequest("SetImportImageSubmitted", params));
		}
		return executeCombinedRequestWithReauth(combinedRequest);
	}

	public static ApiCombinedResponse checkImportImages(List<List<String>> importImagesData) {
		ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
		for (List<String> data : importImagesData) {
            // Builds its parameters inline, with the same index 0/1 layout that
            // getImportImageParams reads.
            String siteName = data.get(0);
            String siteimageid = data.get(1);
            Log.d("IMPORT", "getImportImageInfo, siteimageid = " + siteimageid);
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("Site", siteName));
			params.add(new BasicNameValuePair("SiteId", siteimageid));
			combinedRequest.add(new ApiRequest("GetImportImageInfo", params));
		}
		return executeCombinedRequestWithReauth(combinedRequest);
	}

	public static ApiResponse cancelImportImage(String siteName, String siteId) {
		ApiResponse response;
		Log.d("IMPORT", "cancelImportImage, siteimageid = " + siteId);
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("Site", siteName));
		params.add(new BasicNameValuePair("SiteId", siteId));
		// Cancels a single import with a plain request rather than a combined one.
		response = executeRequestWithReauth(false, "CancelImportImage", params);
		return response;
	}

	/**
	 * Determines if the call is failed because of invalid or expired token
	 * @param code API error code
	 * @return true if code is of this type
	 */
	private static boolean isTokenInvalid(int code) {
		// Codes 200 to 208 inclusive and 300 count as auth errors. For example, 205 and 300 return
		// true, while 301 returns false.
		return ((code >= Connection.ERR_CODE_INVALID_AUTH_FIRST && code <= Connection.ERR_CODE_INVALID_AUTH_LAST) || code == Connection.ERR_CODE_INVALID_AUTH_TOKEN);
	}

    public static boolean tooManyRequests(int code) {
        // Public, so callers can recognise the server's rate-limit codes in responses the reauth
        // loops return unchanged.
        return (code >= ERR_CODE_TOO_MANY_REQUESTS_FIRST && code <= ERR_CODE_TOO_MANY_REQUESTS_LAST);
    }

}
