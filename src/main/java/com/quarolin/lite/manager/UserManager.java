/*
 * Keeps the signed-in user's state: it checks offline logins against a salted MD5 hash kept per
 * user, saves credentials and profile fields in app preferences, and clears them on logout.
 * Profile data comes through the event bus. A FetchAccountInfoEvent starts a background
 * GetAccountInfo task, which stores the server profile or a cached copy and posts a
 * LoadedAccountInfoEvent when it ends.
 */
package com.quarolin.lite.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarolin.lite.App;
import com.quarolin.lite.Preferences;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.FetchAccountInfoEvent;
import com.quarolin.lite.events.LoadedAccountInfoEvent;
import com.quarolin.lite.models.FirebaseItemData;
import com.quarolin.lite.services.PingService;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserManager {

    /**
     * Appended to every password before hashing here; changing it makes every hash already stored
     * fail to match.
     */
    private static final String SALT = "ew80f24hH+";
    private Bus mBus;
    /**
     * The most recently started account-info task, kept so a repeat request for an equal event can
     * cancel it.
     */
    private GetAccountInfo mAccountInfo;
    private Context context;

    public UserManager (Context context) {

        this.context = context;
        mBus = App.getInstance().getBus();
    }

    /**
     * Login the user in offline mode.
     * @param username
     * @param password
     */
    public String loginOffline(String username, String password) {
        // Each user has a separate preferences file named by the lowercased username, so the
        // lookup ignores case.
        SharedPreferences prefs = context.getSharedPreferences(username.toLowerCase(), Context.MODE_PRIVATE);
        if (null != prefs) {
            String savedAuthMd5 = prefs.getString("auth_md5", null);
            // Three candidates are tried, each as MD5 of name plus password plus salt: the typed
            // username in lowercase, then the stored email, then the stored username, the last two
            // as saved. With no stored hash every comparison is false, since String.equals returns
            // false for null.
            if ((null != savedAuthMd5 && App.md5(username.toLowerCase() + password + SALT).equals(savedAuthMd5)) ||
                    App.md5(prefs.getString("email", "") + password + SALT).equals(savedAuthMd5) ||
                            App.md5(prefs.getString("username", "") + password + SALT).equals(savedAuthMd5)
            ) {
                // A match returns the last access token, which may itself be null; a null result
                // otherwise means no match.
                return prefs.getString("last_access_token", null);
            }
        }
        return null;
    }

    public void login(String username, String password, String token) {
        Preferences preferences = App.getInstance().getPreferences();
        preferences.setLoggedIn(true);
        preferences.setToken(token);
        preferences.setUserLastAuthToken(token);
        preferences.setFirstUse(false);
        preferences.setUsername(username);
        preferences.setPassword(password);
        preferences.setCellularUploadPopUpActive(true);
        // Network credentials are set after the preferences, then the salted hash is saved for
        // later offline checks.
        Connection.setCredentials(username, password, null, token, null);
        App.getInstance().getUserService().saveLocalAuth(username, password);
    }

    public void logout(Context context) {
        App.getInstance().getPreferences().reset();
        App.getInstance().fcmUnregister();
        PingService.stopService();
        App.getInstance().getPreferences().setLoggedIn(false);
    }


    public void saveLocalAuth(String username, String password) {
        if (null == username || null == password) {
            return;
        }
        App.getInstance().getUserPreferences().initUserPreferences(username.toLowerCase());
        App.getInstance().getUserPreferences().setAuthMd5(App.md5(username.toLowerCase() + password + SALT));
    }



    public void updateProfilePreferences(JSONObject response) {
        updateProfilePreferences(response, null);
    }

    /**
     * Missing string fields are stored as empty strings and missing numbers as 0 through the opt
     * defaults; flags are true only when the field is the string "1".
     */
    public void updateProfilePreferences(JSONObject response, Date serverDate) {
        Preferences preferences = App.getInstance().getPreferences();
        Preferences userPreferences = App.getInstance().getUserPreferences();
        App.getInstance().updateCurrentProfile(response);
        preferences.setSales(response.optInt("Sales", 0));
        preferences.setFirstName(response.optString("FirstName"));
        preferences.setLastName(response.optString("LastName"));
        preferences.setWebsite(response.optString("Website"));
        preferences.setEmail(response.optString("Email"));
        preferences.setClientId(response.optString("ClientId"));
        if (null != userPreferences) {
            userPreferences.setUserClientId(response.optString("ClientId"));
            userPreferences.setCanRequestSuggestedInfo("1".equals(response.optString("CanRequestSuggestedInfo")));
        }
        preferences.setProfileMessage(response.optString("Message"));
        preferences.setUsername(response.optString("Username"));
        preferences.setUploads(response.optInt("Uploads", 0));
        preferences.setEarnings((float) response.optDouble("Earnings", 0));
        preferences.setShowBuyerPromo("1".equals(response.optString("ShowBuyersAppPromo")));
        preferences.setAcceptance((float) response.optDouble("ApprovalRatio", 0));
        // isNull is true for a missing key or a JSON null, and both store a null photo.
        preferences.setPhoto(response.isNull("Face") ? null : response.optString("Face"));
        preferences.setMessageId(response.optInt("MessageId", 0));
        if (null != serverDate) {
            App.getInstance().setLastServerDate(serverDate);
        }
        // Store user stats in local DB
        App.getInstance().getDatabase().updateUserStats(preferences.getUsername(), preferences.getEmail(), preferences.getFirstName(), preferences.getUploads(), preferences.getSales(), preferences.getEarnings(), preferences.showBuyerPromo());
    }

    @Subscribe
    public void getAccountInfo(FetchAccountInfoEvent event) {
        // Only a running task for an equal event is cancelled; a task for a different event keeps
        // running while the field moves to the new one. A cancelled AsyncTask skips onPostExecute,
        // so it posts nothing.
        if (null != mAccountInfo && event.equals(mAccountInfo.event)) {
            mAccountInfo.cancel(true);
        }
        mAccountInfo = new GetAccountInfo();
        mAccountInfo.event = event;
        mAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class GetAccountInfo extends AsyncTask<Void, Void, ApiResponse> {

        FetchAccountInfoEvent event;

        @Override
        protected ApiResponse doInBackground(Void... params) {

            ApiResponse res = Connection.getAccountInfo(event.date);

            Map<String, String> data = new HashMap<>();

            // Code 0 is success: a sign-in analytics event is sent, the profile is stored,
            // listeners get the account_info_available broadcast, and the raw response is cached.
            // Any exception is printed and res is still returned.
            if (res.code == 0) {
                // Log user in Firebase
                try {
                    JSONObject response = res.data;
                    String userClientId = response.optString("ClientId");
                    data.put(FirebaseItemData.Id.toString(), userClientId);
                    data.put(FirebaseItemData.Category.toString(), "UX");
                    data.put(FirebaseItemData.Action.toString(), "User Sign In");
                    App.getInstance().sendFirebaseAnalytics(data);
                    updateProfilePreferences(response, res.serverDate);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("account_info_available"));

                    // Cache the profile response
                    App.getInstance().getUserPreferences().saveUserProfileResponse(res);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (res.code < Connection.ERR_CODE_INVALID_AUTH_FIRST || res.code > Connection.ERR_CODE_INVALID_AUTH_LAST) {
                // Reached only for error codes outside the invalid-auth range, so authentication
                // failures never use the cache. A cached profile is applied like a fresh one and
                // returned in a new ApiResponse; with no cache the failed res is returned.
                JSONObject response = App.getInstance().getUserPreferences().getUserProfileResponse();
                if (null != response) {
                    String userClientId = response.optString("ClientId");
                    data.put(FirebaseItemData.Id.toString(), userClientId);
                    data.put(FirebaseItemData.Category.toString(), "UX");
                    data.put(FirebaseItemData.Action.toString(), "User Sign In");
                    App.getInstance().sendFirebaseAnalytics(data);

                    updateProfilePreferences(response);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("account_info_available"));
                }
                // Fall back to the cached profile
                if (null != response) {
                    return new ApiResponse(response);
                }

            }
            return res;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {

            // Runs on the main thread and posts whatever doInBackground produced: fresh, cached or
            // failed.
            mBus.post(new LoadedAccountInfoEvent(response));
        }
    }

    public boolean isAccountInfoComplete() {
        final Preferences prefs = App.getInstance().getUserPreferences();
        if (prefs != null) {
            // False only when the message id is 7 and sales are above 0: id 7 with 3 sales gives
            // false, id 7 with 0 sales or any other id gives true.
            return prefs.getMessageId() != 7 || (prefs.getMessageId() == 7 && prefs.getSales() <= 0);
        }
        return false;
    }

}
