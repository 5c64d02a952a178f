package com.quarolin.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.models.Earning;
import com.quarolin.lite.models.OnlineFile;
import com.quarolin.lite.utils.StringUtils;
import com.quarolin.lite.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application preferences, stored in SharedPreferences
 */
public class Preferences {

    /** Requested preference version of current app version*/
    public static final int CURRENT_VERSION = 23;
    public static final String PREF_CACHE_SYNC_STATE_PREFIX = "cache_sync_state";

    private static final String PREF_CACHE_PENDING = "cache_pending_photos";
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String PREF_COMMUNITY_STATS = "community_stats";
    private static final String PREF_CAN_REQUEST_SUGGESTED_INFO = "can_request_suggested_info";

    private static final String PREF_EMAIL = "email";
    private static final String PREF_EARNINGS_LIST = "earnings_list";
    private static final String TAG = "Preferences";
    private static final String PREF_FIRST_LOGIN = "first_login";
    private static final String PREF_FIRST_ADD_MR = "first_add_mr";
    private static final String PREF_GCM_TOKEN = "gcm_token";
    private static final String PREF_IMPORT_AUTO = "auto_import_%s";
    private static final String PREF_IMPORT_ALL = "import_all_%s";
    private static final String PREF_IMPORT_LIST = "import_list_%s";
    private static final String PREF_IMPORT_AUTO_SUBMITTABLE = "import_auto_submittable";
    private static final String PREF_IMPORT_STATUS = "import_status";
    private static final String PREF_MIN_IMPORT_ID = "min_import_id_%s";
    private static final String PREF_MAX_IMPORT_ID = "max_import_id_%s";
    private static final String PREF_ONLINE_FILES_LIST = "online_files_list";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_FIRST_USE = "first_use";
    private static final String PREF_LAST_ID_CHECK = "last_upload_check";
    private static final String PREF_LAST_AUTO_IMPORT = "last_auto_import";
    private static final String PREF_LAST_CACHE_CHECK = "last_cache_check";
    private static final String PREF_LAST_CATEGORIES = "last_categories";
    private static final String PREF_LAST_CATEGORY_UPDATE_CHECK = "last_category_info";
    private static final String PREF_LAST_MODEL_INFO_UPDATE_CHECK = "last_model_info";
    private static final String PREF_LAST_DESCRIPTION = "last_description";
    private static final String PREF_LAST_KEYWORDS = "last_keywords";
    private static final String PREF_LAST_KEYMASTER_COMMENTS = "last_keymaster_comments";
    private static final String PREF_LAST_TITLE = "last_title";
    private static final String PREF_LAST_SYNC_RUN = "last_sync_run";
    private static final String PREF_LAST_MODEL_RELEASES = "last_model_releases";
    private static final String PREF_LOGGED_IN = "logged_in";
    private static final String PREF_MESSAGE_ID = "message_id";
    private static final String PREF_OPT_CELLULAR_UPLOAD = "opt_cellular_upload";
    private static final String PREF_OPT_CHECK_NEW_IMAGES = "opt_check_new_images";
    private static final String PREF_OPT_KEYMASTER = "opt_keymaster";
    private static final String PREF_POPUP_CELLULAR_UPLOAD = "popup_cellular_upload";
    private static final String PREF_PROFILE_ACCEPTANCE = "acceptance";
    private static final String PREF_PROFILE_AWAITING_FILES = "awaiting";
    private static final String PREF_PROFILE_EARNINGS = "earnings";
    private static final String PREF_PROFILE_MESSAGE = "profile_message";
    private static final String PREF_PROFILE_PHOTO = "photo";
    private static final String PREF_PROFILE_SALES = "sales";
    private static final String PREF_PROFILE_SHOW_BUYER_PROMO = "show_buyer_promo";
    private static final String PREF_PROFILE_SHOW_BUYER_PROMO_OPTOUT = "show_buyer_promo_optout";
    private static final String PREF_PROFILE_UPLOADS = "uploads";
    private static final String PREF_REFERRAL = "referral";
    private static final String PREF_SHARED = "preference";
    private static final String PREF_TMP_TOKEN = "tmp_token";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_VERSION = "pref_version";
    private static final String PREF_GRID_VIEW = "grid_view";
    private static final String PREF_FIRST_NAME = "first_name";
    private static final String PREF_LAST_NAME = "last_name";
    private static final String PREF_WEBSITE = "website";
    private static final String PREF_GCM_LAST_REGISTERED = "gcm_last_registered";
    private static final String PREF_LAST_RATE_APP_REQUEST = "last_rate_app_request";
    public static final String PREF_LAST_ACCESS = "last_access";
    public static final String PREF_LAST_APP_START = "last_app_start";
    private static final String PREF_ANONYMOUS_TOKEN = "anonymous_token";
    private static final String PREF_CACHE_USER_PROFILE_RESPONSE = "profile_response";
    public static final String PREF_SHOW_IDS = "show_ids";
    private static final String PREF_SESSION_CONNECTION_URL = "session_url";
    private static final String PREF_LAST_NEW_IMAGES_CHECK_TIMESTAMP = "last_new_images_check_timestamp";
    private static final String PREF_LAST_REVIEW = "pref_last_review";
    private static final String PREF_INSTALL_DATE = "pref_install_date";
    private static final String PREF_OPENING_APP_COUNT = "pref_opening_app_count";
    private static final String PREF_EARNINGS_COUNT = "profile_earnings_count";
    private static final String PREF_REVIEW_PANEL_ACTIVE = "pref_review_panel_active";
    private static final String PREF_REVIEW_SALES = "pref_review_sales";
    private static final String PREF_LAST_SESSION_GET_INFO_TIME = "last_session_get_info_time";
    private static final String PREF_SUGGEST_TICKET_ID = "suggest_ticket_id";
    private static final String PREF_SUGGEST_PICTURE_ID = "suggest_picture_id";
    private static final String PREF_BACKGROUND_SYNC_ACTIVE_WORKERS = "background_sync_active_workers";
    private SharedPreferences mEmailPrefs;
    private SharedPreferences mUserPrefs;
    private SharedPreferences mSp;
    private Context mContext;

    public Preferences(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE);
    }

    /**
     * Init user preferences file
     *
     * @param username The username
     */
    public void initUserPreferences(String username) {
        mUserPrefs = mContext.getSharedPreferences(username.toLowerCase(), Context.MODE_PRIVATE);
    }

    /**
     * Init email preferences file
     *
     * @param email The email
     */
    public void initEmailPreferences(String email) {
        mEmailPrefs = mContext.getSharedPreferences(email, Context.MODE_PRIVATE);
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Reset preferences
     */
    public void reset() {
        if (mUserPrefs == null) {
            initUserPreferences(mSp.getString(PREF_USERNAME, ""));
        }
        boolean firstUsage = isFirstUse();
        boolean firstAddMr = isFirstAddMr();
        String tokenSnapshot = getToken();
        boolean isCellularUpload = isCellularUpload();
        boolean isReferralActive = isReferralProgramActive();
        int preferencesVersion = getPreferencesVersion();
        String clientId = getClientId();
        String authMd5copy = getAuthMd5();
        String urlSession = getSessionUrl();
        mSp.edit().clear().commit();
        if (urlSession!=null){
            setSessionUrl(urlSession);
        }
        setTemporarilyAuthToken(tokenSnapshot);
        setUserLastAuthToken(tokenSnapshot);
        setUserClientId(clientId);
        setAuthMd5(authMd5copy);
        setCellularUpload(isCellularUpload);
        setFirstUse(firstUsage);
        setFirstAddMr(firstAddMr);
        setReferralProgramActive(isReferralActive);
        setPreferencesVersion(preferencesVersion);

        mergeEmailAndUserPrefs();
    }

    public void setUserClientId(String clientId) {
        if (mUserPrefs != null) {
            mUserPrefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
        }
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
        }
    }

    /**
     * @return The last preferences version, as integer
     */
    public int getPreferencesVersion() {
        return mSp.getInt(PREF_VERSION, 0);
    }

    /**
     * Set a specific preferences version
     *
     * @param version The preferences version, as integer
     */
    public void setPreferencesVersion(int version) {
        mSp.edit().putInt(PREF_VERSION, version).commit();
    }

    /**
     * Update current preferences version with a specific requested one
     */
    public void updatePreferencesVersion() {
        setPreferencesVersion(CURRENT_VERSION);
    }


    /**
     * Set session's connection url
     * @param newUrl can be null
     */
    public void setSessionUrl(String newUrl) {
        SharedPreferences.Editor mainSpEditor = mSp == null ? null : mSp.edit();
        SharedPreferences.Editor userSpEditor = mUserPrefs == null ? null : mUserPrefs.edit();
        SharedPreferences.Editor emailSpEditor = mEmailPrefs == null ? null : mEmailPrefs.edit();
        if (newUrl == null) {
            if (mainSpEditor != null) {
                mainSpEditor.remove(PREF_SESSION_CONNECTION_URL);
                mainSpEditor.commit();
            }
            if (userSpEditor != null) {
                userSpEditor.remove(PREF_SESSION_CONNECTION_URL);
                userSpEditor.commit();
            }
            if (emailSpEditor != null) {
                emailSpEditor.remove(PREF_SESSION_CONNECTION_URL);
                emailSpEditor.commit();
            }
        } else {
            if (mainSpEditor != null) {
                mainSpEditor.putString(PREF_SESSION_CONNECTION_URL, newUrl);
                mainSpEditor.commit();
            }
            if (userSpEditor != null) {
                userSpEditor.putString(PREF_SESSION_CONNECTION_URL, newUrl);
                userSpEditor.commit();
            }
            if (emailSpEditor != null) {
                emailSpEditor.putString(PREF_SESSION_CONNECTION_URL, newUrl);
                emailSpEditor.commit();
            }
        }
    }


    /**
     * Set user's preferences
     * @param key Field
     * @param value Value (can be null)
     */
    public void setUserPreference(String key, String value) {
        SharedPreferences.Editor userSpEditor = mUserPrefs.edit();
        SharedPreferences.Editor emailEditor = mEmailPrefs.edit();
        if (value == null) {
            userSpEditor.remove(key);
            userSpEditor.commit();
            emailEditor.remove(key);
            emailEditor.commit();
        } else {
            userSpEditor.putString(key, value);
            userSpEditor.commit();
            emailEditor.putString(key, value);
            emailEditor.commit();
        }
    }

    /**
     * Access a user preference
     * @param key Field
     * @return Value of preference field
     */
    public String getUserPreference(String key) {
        String optionResult = null;
        if (mUserPrefs != null) {
            optionResult = mUserPrefs.getString(key, null);
        }
        if (optionResult == null) {
            if (mEmailPrefs != null) {
                optionResult = mEmailPrefs.getString(key, null);
            }
        }
        return optionResult;
    }

    /**
     * Access session connection url
     * @return Session connection url
     */
    public String getSessionUrl() {
        String optionResult = mSp.getString(PREF_SESSION_CONNECTION_URL, null);
        if (optionResult == null) {
            if (mUserPrefs != null) {
                optionResult = mUserPrefs.getString(PREF_SESSION_CONNECTION_URL, null);
            }
        }
        if (optionResult == null) {
            if (mEmailPrefs != null) {
                optionResult = mEmailPrefs.getString(PREF_SESSION_CONNECTION_URL, null);
            }
        }
        return optionResult;
    }


    /**
     * Change anonymous token
     *
     * @param anonymousToken The anonymous token (if null, reset)
     */
    public void setAnonymousToken(String anonymousToken) {
        if (mSp != null) {
            SharedPreferences.Editor tmp = mSp.edit();
            if (anonymousToken == null) {
                tmp.remove(PREF_ANONYMOUS_TOKEN);
                tmp.commit();
            } else {
                tmp.putString(PREF_ANONYMOUS_TOKEN, anonymousToken);
                tmp.commit();
            }
        }
        if (mUserPrefs != null) {
            SharedPreferences.Editor tmp = mUserPrefs.edit();
            if (anonymousToken == null) {
                tmp.remove(PREF_ANONYMOUS_TOKEN);
                tmp.commit();
            } else {
                tmp.putString(PREF_ANONYMOUS_TOKEN, anonymousToken);
                tmp.commit();
            }
        }
        if (mEmailPrefs != null) {
            SharedPreferences.Editor tmp = mEmailPrefs.edit();
            if (anonymousToken == null) {
                tmp.remove(PREF_ANONYMOUS_TOKEN);
                tmp.commit();
            } else {
                tmp.putString(PREF_ANONYMOUS_TOKEN, anonymousToken);
                tmp.commit();
            }
        }
    }


    /**
     * Change authentication token
     *
     * @param token The authentication token (if null, reset)
     */
    public void setToken(String token) {
        SharedPreferences.Editor tmp = mSp.edit();
        if (token == null) {
            tmp.remove(PREF_TMP_TOKEN);
            tmp.remove(PREF_TOKEN);
            tmp.commit();
        } else {
            tmp.putString(PREF_TMP_TOKEN, token);
            tmp.putString(PREF_TOKEN, token);
            tmp.commit();
        }
    }


    /**
     * @return The anonymous token
     */
    public String getAnonymousToken() {
        String optionResult = mSp.getString(PREF_ANONYMOUS_TOKEN, null);
        if (optionResult == null) {
            if (mUserPrefs != null) {
                optionResult = mUserPrefs.getString(PREF_ANONYMOUS_TOKEN, null);
            }
        }
        if (optionResult == null) {
            if (mEmailPrefs != null) {
                optionResult = mEmailPrefs.getString(PREF_ANONYMOUS_TOKEN, null);
            }
        }
        return optionResult;
    }

    /**
     * @return The authentication token
     */
    public String getToken() {
        String optionResult = mSp.getString(PREF_TOKEN, null);
        return optionResult;
    }


    /**
     * Save gcm token
     * @param token The gcm registenred token for push messages
     */
    public void setGcmToken(String token) {
        mSp.edit().putString(PREF_GCM_TOKEN, token).commit();
    }

    /**
     * Get gcm token
     * @return The gcm token
     */
    public String getGcmToken() {
        String token = mSp.getString(PREF_GCM_TOKEN, null);
        return token;
    }


    /**
     * Save gcm last registered
     * @param lastRegistered The last remote gcm registered (server)
     */
    public void setGcmLastRegistered(String lastRegistered) {
        mSp.edit().putString(PREF_GCM_LAST_REGISTERED, lastRegistered).commit();
    }

    /**
     * Get the last remote gcm registred (server)
     * @return The last remote registered (server)
     */
    public String getGcmLastRegistered() {
        String lastReg = mSp.getString(PREF_GCM_LAST_REGISTERED, null);
        return lastReg;
    }

    /**
     * Update last time app acttion opens the rate this app modal
     */
    public void updateLastRateRequest(){
        mSp.edit().putString(PREF_LAST_RATE_APP_REQUEST, String.valueOf(System.currentTimeMillis())).commit();
    }

    /**
     * Get last time app acttion opens the rate this app modal
     */
    public Long getLastRateRequest(){
        return Long.parseLong(mSp.getString(PREF_LAST_RATE_APP_REQUEST, "0"));
    }

    /**
     * Check if is time to ask again to rate the app
     * @return boolean
     */
    public boolean shouldDisplayRateRequest(){
        /* one month */
        return getLastRateRequest() < System.currentTimeMillis()-1000L*60*60*24*30;
    }

    /**
     * Save username
     *
     * @param username The username
     */
    public void setUsername(String username) {
        if (username != null && !username.isEmpty()) {
            mSp.edit().putString(PREF_USERNAME, username.toLowerCase()).commit();
            initUserPreferences(username);
            mUserPrefs.edit().putString(PREF_USERNAME, username.toLowerCase()).commit();
            if (Utils.isValidEmail(username)) {
                initEmailPreferences(username);
            }
        }
    }

    /**
     * @return The username
     */
    public String getUsername() {
        String username = mSp.getString(PREF_USERNAME, "");
        if (username.isEmpty()) {
            if (mUserPrefs != null) {
                username = mUserPrefs.getString(PREF_USERNAME, "");
            }
        }
        if (username.isEmpty()) {
            if (mEmailPrefs != null) {
                String defaultUsername = "";
                username = mEmailPrefs.getString(PREF_USERNAME, defaultUsername);
            }
        }
        return username;
    }

    /**
     * @return The username in lower cases
     */
    public String getUsernameForURL() {
        return getUsername().toLowerCase(Locale.getDefault());
    }

    /**
     * @return The username upper cased first letter
     */
    public String getUsernameForDisplay() {
        return StringUtils.ucFirst(getUsername());
    }

    /**
     * Save password
     *
     * @param password The password
     */
    public void setPassword(String password) {
        if (password != null && !StringUtils.isEmpty(password)) {
            mSp.edit().putString(PREF_PASSWORD, password).commit();
        }
    }

    /**
     * @return The password for FTP activity
     */
    public String getFTPPassword() {
        String passwordCopy = getPassword();
        passwordCopy = StringUtils.strip_tags(passwordCopy);
        passwordCopy = StringUtils.mysql_real_escape_string(passwordCopy);
        passwordCopy = StringUtils.remove_vulnerability(passwordCopy);
        return passwordCopy;
    }

    /**
     * @return The password
     */
    public String getPassword() {
        String defaultPassword = null;
        String optionResult = mSp.getString(PREF_PASSWORD, defaultPassword);
        return optionResult;
    }


    /**
     * Save first name
     *
     * @param firstName The first name
     */
    public void setFirstName(String firstName) {
        if (firstName == null) {
            mUserPrefs.edit().remove(PREF_FIRST_NAME).commit();
            mEmailPrefs.edit().remove(PREF_FIRST_NAME).commit();
        } else {
            mUserPrefs.edit().putString(PREF_FIRST_NAME, firstName).commit();
            mEmailPrefs.edit().putString(PREF_FIRST_NAME, firstName).commit();
        }
    }

    /**
     * @return The user profile photo's url
     */
    public String getPhoto() {
        String defaultProfilePhotoValue = null;
        String result = mSp.getString(PREF_PROFILE_PHOTO, defaultProfilePhotoValue);
        return result;
    }

    /**
     * Store user profile photo
     *
     * @param profilePhotoUrl URL of profile photo
     */
    public void setPhoto(String profilePhotoUrl) {
        if (profilePhotoUrl == null) {
            mSp.edit().remove(PREF_PROFILE_PHOTO).commit();
        } else {
            mSp.edit().putString(PREF_PROFILE_PHOTO, profilePhotoUrl).commit();
        }
    }

    /**
     * @return The user's last profile message id
     */
    public int getMessageId() {
        int defaultLastMessageId = 0;
        int result = mSp.getInt(PREF_MESSAGE_ID, defaultLastMessageId);
        return result;
    }

    /**
     * Save user's last profile message id
     *
     * @param messageId The last profile message id
     */
    public void setMessageId(int messageId) {
        mSp.edit().putInt(PREF_MESSAGE_ID, messageId).commit();
    }

    /**
     * @return The profile's earnings
     */
    public float getEarnings() {
        float defaultEarnings = 0;
        float result = mSp.getFloat(PREF_PROFILE_EARNINGS, defaultEarnings);
        return result;
    }

    /**
     * Save earnings
     *
     * @param earnings The number of earnings
     */
    public void setEarnings(float earnings) {
        mSp.edit().putFloat(PREF_PROFILE_EARNINGS, earnings).commit();
    }

    public boolean showBuyerPromo() {
        boolean result = mSp.getBoolean(PREF_PROFILE_SHOW_BUYER_PROMO, false);
        return result;
    }

    public void setShowBuyerPromo(boolean show) {
        mSp.edit().putBoolean(PREF_PROFILE_SHOW_BUYER_PROMO, show).commit();
    }

    public boolean showBuyerPromoOptout() {
        boolean result = mSp.getBoolean(PREF_PROFILE_SHOW_BUYER_PROMO_OPTOUT, false);
        return result;
    }

    public void setShowBuyerPromoOptout(boolean show) {
        mSp.edit().putBoolean(PREF_PROFILE_SHOW_BUYER_PROMO_OPTOUT, show).commit();
    }

    /**
     * @return The profile's sales
     */
    public int getSales() {
        int sales = 0;
        int result = mUserPrefs.getInt(PREF_PROFILE_SALES, sales);
        if (result == 0) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getInt(PREF_PROFILE_SALES, sales);
            }
        }
        return result;
    }

    /**
     * Set profile's sales
     *
     * @param sales The profile's sales
     */
    public void setSales(int sales) {
        mUserPrefs.edit().putInt(PREF_PROFILE_SALES, sales).commit();
        mEmailPrefs.edit().putInt(PREF_PROFILE_SALES, sales).commit();
    }

    /**
     * @return The profile's uploads
     */
    public int getUploads() {
        int uploads = 0;
        int result = mUserPrefs.getInt(PREF_PROFILE_UPLOADS, uploads);
        if (result == 0) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getInt(PREF_PROFILE_UPLOADS, uploads);
            }
        }
        return result;
    }

    /**
     * Set profile's uploads
     *
     * @param uploads The profile's uploads
     */
    public void setUploads(int uploads) {
        mUserPrefs.edit().putInt(PREF_PROFILE_UPLOADS, uploads).commit();
        mEmailPrefs.edit().putInt(PREF_PROFILE_UPLOADS, uploads).commit();
    }

    /**
     * @return The profile's acceptance
     */
    public float getAcceptance() {
        float defaultAcceptance = 0;
        float result = mUserPrefs.getFloat(PREF_PROFILE_ACCEPTANCE, defaultAcceptance);
        if (result == 0) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getFloat(PREF_PROFILE_ACCEPTANCE, defaultAcceptance);
            }
        }
        return result;
    }

    /**
     * Set profile's acceptance
     *
     * @param acceptance The profile's acceptance
     */
    public void setAcceptance(float acceptance) {
        mUserPrefs.edit().putFloat(PREF_PROFILE_ACCEPTANCE, acceptance).commit();
        mEmailPrefs.edit().putFloat(PREF_PROFILE_ACCEPTANCE, acceptance).commit();
    }

    /**
     * @return boolean
     */
    public boolean canRequestSuggestedInfo() {
        return mUserPrefs.getBoolean(PREF_CAN_REQUEST_SUGGESTED_INFO, false);
    }

    public void setCanRequestSuggestedInfo(boolean b) {
        mUserPrefs.edit().putBoolean(PREF_CAN_REQUEST_SUGGESTED_INFO, b).commit();
        mEmailPrefs.edit().putBoolean(PREF_CAN_REQUEST_SUGGESTED_INFO, b).commit();

    }

    /**
     * @return The profile's awaiting files
     */
    public int getAwaitingFiles() {
        int defaultAwaitingFiles = 0;
        int result = mUserPrefs.getInt(PREF_PROFILE_AWAITING_FILES, defaultAwaitingFiles);
        if (result == 0) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getInt(PREF_PROFILE_AWAITING_FILES, defaultAwaitingFiles);
            }
        }
        return result;
    }

    /**
     * Set profile's awaiting files
     *
     * @param awaitingFiles The profile's awaiting files
     */
    public void setAwaitingFiles(int awaitingFiles) {
        mUserPrefs.edit().putInt(PREF_PROFILE_AWAITING_FILES, awaitingFiles).commit();
        mEmailPrefs.edit().putInt(PREF_PROFILE_AWAITING_FILES, awaitingFiles).commit();
    }

    /**
     * @return The profile's website
     */
    public String getWebsite() {
        String defaultWebsite = "";
        String website = mUserPrefs.getString(PREF_WEBSITE, defaultWebsite);
        if (website.isEmpty()) {
            if (mEmailPrefs != null) {
                website = mEmailPrefs.getString(PREF_WEBSITE, defaultWebsite);
            }
        }
        return website;
    }

    /**
     * Set profile's website
     *
     * @param website The profile's website
     */
    public void setWebsite(String website) {
        if (website == null) {
            mUserPrefs.edit().remove(PREF_WEBSITE).commit();
            mEmailPrefs.edit().remove(PREF_WEBSITE).commit();
        } else {
            mUserPrefs.edit().putString(PREF_WEBSITE, website).commit();
            mEmailPrefs.edit().putString(PREF_WEBSITE, website).commit();
        }
    }

    /**
     * @return The first name
     */
    public String getFirstName() {
        String defaultFirstName = "";
        String firstName = mUserPrefs.getString(PREF_FIRST_NAME, defaultFirstName);
        if (firstName.isEmpty()) {
            if (mEmailPrefs != null) {
                firstName = mEmailPrefs.getString(PREF_FIRST_NAME, defaultFirstName);
            }
        }
        return firstName;
    }

    /**
     * Save last name
     *
     * @param lastName The last name
     */
    public void setLastName(String lastName) {
        if (lastName == null) {
            mUserPrefs.edit().remove(PREF_LAST_NAME).commit();
            mEmailPrefs.edit().remove(PREF_LAST_NAME).commit();
        } else {
            mUserPrefs.edit().putString(PREF_LAST_NAME, lastName).commit();
            mEmailPrefs.edit().putString(PREF_LAST_NAME, lastName).commit();
        }
    }

    /**
     * @return The lat name
     */
    public String getLastName() {
        String defaultLastName = "";
        String lastName = mUserPrefs.getString(PREF_LAST_NAME, defaultLastName);
        if (lastName.isEmpty()) {
            if (mEmailPrefs != null) {
                lastName = mEmailPrefs.getString(PREF_LAST_NAME, defaultLastName);
            }
        }
        return lastName;
    }

    /**
     * Save email
     *
     * @param email The email
     */
    public void setEmail(String email) {
        if (email != null && !email.isEmpty()) {
            mUserPrefs.edit().putString(PREF_EMAIL, email).commit();
            initEmailPreferences(email);
        }
    }

    /**
     * @return The email of the user
     */
    public String getEmail() {
        String defaultEmail = "";
        String email = mUserPrefs.getString(PREF_EMAIL, defaultEmail);
        return email;
    }

    /**
     * Save cellular upload preference
     *
     * @param enabled Cellular upload enabled/disabled
     */
    public void setCellularUpload(boolean enabled) {
        mSp.edit().putBoolean(PREF_OPT_CELLULAR_UPLOAD, enabled).commit();
    }

    /**
     * @return Check if cellular upload is enabled
     */
    public boolean isCellularUpload() {
        boolean defaultOptCellularUpload = true;
        boolean optionResult = mSp.getBoolean(PREF_OPT_CELLULAR_UPLOAD, defaultOptCellularUpload);
        return optionResult;
    }

    /**
     * Save new images check
     *
     * @param enabled New images check enabled/disabled
     */
    public void setCheckNewImages(boolean enabled) {
        mSp.edit().putBoolean(PREF_OPT_CHECK_NEW_IMAGES, enabled).commit();
    }

    /**
     * @return Check if new images should be check
     */
    public boolean isCheckNewImages() {
        boolean defaultOptNewImages = true;
        boolean optionResult = mSp.getBoolean(PREF_OPT_CHECK_NEW_IMAGES, defaultOptNewImages);
        return optionResult;
    }

    /**
     * @return Check if referral program is active
     */
    public boolean isReferralProgramActive() {
        boolean defaultReferralOpt = false;
        boolean referral = mSp.getBoolean(PREF_REFERRAL, defaultReferralOpt);
        return referral;
    }

    /**
     * Save referral program activation
     *
     * @param active Referral program active/inactive
     */
    public void setReferralProgramActive(boolean active) {
        mSp.edit().putBoolean(PREF_REFERRAL, active).commit();
    }

    /**
     * @return Check if user is logged in
     */
    public boolean isLoggedIn() {
        boolean defaultLoggedIn = false;
        boolean loggedIn = mSp.getBoolean(PREF_LOGGED_IN, defaultLoggedIn);
        return loggedIn;
    }

    /**
     * Set login activation
     *
     * @param active Set the login as active/istactive
     */
    public void setLoggedIn(boolean active) {
        mSp.edit().putBoolean(PREF_LOGGED_IN, active).commit();
    }

    /**
     * Grid view active
     *
     * @return If grid view is active
     */
    public boolean isGridViewActive() {
        boolean result = mSp.getBoolean(PREF_GRID_VIEW, false);
        return result;
    }

    /**
     * Set grid view as active / istactive
     *
     * @param active Grid view is active / istactive
     */
    public void setGridViewActive(boolean active) {
        mSp.edit().putBoolean(PREF_GRID_VIEW, active).commit();
    }

    /**
     * Save cellular upload pop up preference
     *
     * @param active Cellular upload pop up active
     */
    public void setCellularUploadPopUpActive(boolean active) {
        mSp.edit().putBoolean(PREF_POPUP_CELLULAR_UPLOAD, active).commit();
    }

    /**
     * @return Check if cellular upload pop up is active
     */
    public boolean isCellularUploadPopUpActive() {
        boolean defaultCellularPopUp = false;
        boolean optionResult = mSp.getBoolean(PREF_POPUP_CELLULAR_UPLOAD, defaultCellularPopUp);
        return optionResult;
    }

    /**
     * Save key master preference
     *
     * @param enabled Key master active
     */
    public void setKeyMaster(boolean enabled) {
        mUserPrefs.edit().putBoolean(PREF_OPT_KEYMASTER, enabled).commit();
        mEmailPrefs.edit().putBoolean(PREF_OPT_KEYMASTER, enabled).commit();
    }

    /**
     * @return Check if key master preference is active
     */
    public boolean isKeyMaster() {
        boolean defaultOptKeyMaster = false;
        if (mUserPrefs != null) {
            boolean isKeyMaster = mUserPrefs.getBoolean(PREF_OPT_KEYMASTER, defaultOptKeyMaster);
            return isKeyMaster;
        }
        if (mEmailPrefs != null) {
            boolean isKeyMaster = mEmailPrefs.getBoolean(PREF_OPT_KEYMASTER, defaultOptKeyMaster);
            return isKeyMaster;
        }
        return defaultOptKeyMaster;
    }

    /**
     * Save import list (last selection while browsing)
     *
     * @param type The import type
     * @param ids  A list of selected ids
     */
    public void setImportList(String type, List<Integer> ids) {
        mSp.edit().putString(String.format(PREF_IMPORT_LIST, type), ids == null ? "" : org.apache.commons.lang3.StringUtils.join(ids, ",")).commit();
    }

    /**
     * Retrieve the import list
     *
     * @param type The import type
     * @return the previously saved import list
     */
    public List<Integer> getImportList(String type) {
        String imports = mSp.getString(String.format(PREF_IMPORT_LIST, type), "");
        String[] savedImports = org.apache.commons.lang3.StringUtils.split(imports, ",");
        List<Integer> importsList = new ArrayList<>();
        for (String importId : savedImports) {
            if (!StringUtils.isEmpty(importId)) {
                try {
                    Integer id = Integer.parseInt(importId);
                    if (id > 0) {
                        importsList.add(id);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return importsList;
    }

    /**
     * Save import all status
     *
     * @param type The import type
     * @param all  If all items in a list are selected (true or false)
     */
    public void setImportAll(String type, boolean all) {
        mSp.edit().putBoolean(String.format(PREF_IMPORT_ALL, type), all).commit();
    }

    /**
     * Retrieve import all status
     *
     * @param type The import type
     * @return If all items in a list are selected (true or false)
     */
    public boolean getImportAll(String type) {
        return mSp.getBoolean(String.format(PREF_IMPORT_ALL, type), false);
    }

    /**
     * Save import auto (last click while browsing)
     *
     * @param type The import type
     * @param auto If the import should be handled automatically
     */
    public void setImportAuto(String type, boolean auto) {
        mSp.edit().putBoolean(String.format(PREF_IMPORT_AUTO, type), auto).commit();
    }

    /**
     * @param type The import type
     * @return The auto import choice
     */
    public boolean getImportAuto(String type) {
        return mSp.getBoolean(String.format(PREF_IMPORT_AUTO, type), false);
    }

    /**
     * Save the auto submittable preferences
     *
     * @param autoSubmit Auto submittable enabled (true or false)
     */
    public void setImportAutoSubmittable(boolean autoSubmit) {
        mSp.edit().putBoolean(PREF_IMPORT_AUTO_SUBMITTABLE, autoSubmit).commit();
    }

    /**
     * @return The auto submittable user preferences
     */
    public boolean getImportAutoSubmittable() {
        return mSp.getBoolean(PREF_IMPORT_AUTO_SUBMITTABLE, false);
    }

    /**
     * Save min import id for auto import
     *
     * @param type Import type
     * @param id   Min import id
     */
    public void setMinImportId(String type, int id) {
        mSp.edit().putInt(String.format(PREF_MIN_IMPORT_ID, type), id).commit();
    }

    /**
     * @param type Import type
     * @return the min id of items to import automatically
     */
    public int getMinImportId(String type) {
        return mSp.getInt(String.format(PREF_MIN_IMPORT_ID, type), -1);
    }

    /**
     * Save max import id for auto import
     *
     * @param type Import type
     * @param id   Max import id
     */
    public void setMaxImportId(String type, int id) {
        mSp.edit().putInt(String.format(PREF_MAX_IMPORT_ID, type), id).commit();
    }

    /**
     * @param type Import type
     * @return The max id of items to import automatically
     */
    public int getMaxImportId(String type) {
        return mSp.getInt(String.format(PREF_MAX_IMPORT_ID, type), -1);
    }

    /**
     * Save first login flag, when the user is authenticated for the first time
     *
     * @param isFirstLogin The flag (true or false)
     */
    public void setFirstLogin(boolean isFirstLogin) {
        mSp.edit().putBoolean(PREF_FIRST_LOGIN, isFirstLogin).commit();
    }

    /**
     * @return The first login flag
     */
    public boolean isFirstLogin() {
        return mSp.getBoolean(PREF_FIRST_LOGIN, false);
    }

    /**
     * Save first use flag, when the user has not logged in
     *
     * @param isFirstUse The flag (true or false)
     */
    public void setFirstUse(boolean isFirstUse) {
        mSp.edit().putBoolean(PREF_FIRST_USE, isFirstUse).commit();
    }

    public void setFirstAddMr(boolean isFirstAddMr) {
        mSp.edit().putBoolean(PREF_FIRST_ADD_MR, isFirstAddMr).commit();
    }


    /**
     * @return The first use flag
     */
    public boolean isFirstUse() {
        return mSp.getBoolean(PREF_FIRST_USE, true);
    }


    public boolean isFirstAddMr() {
        return mSp.getBoolean(PREF_FIRST_ADD_MR, true);
    }

    /**
     * @return The flag to show picture's ids in the browser list
     */
    public boolean getShowIds() {
        return mSp.getBoolean(PREF_SHOW_IDS, false);
    }

    /**
     * Set enable / disable for showing picture's ids in the browser list
     *
     * @param showIds The status
     */
    public void setShowIds(boolean showIds) {
        mSp.edit().putBoolean(PREF_SHOW_IDS, showIds).commit();
    }

    /**
     * Save client id
     *
     * @param clientId The client id
     */
    public void setClientId(String clientId) {
        if (!TextUtils.isEmpty(clientId)) {
            mSp.edit().putString(PREF_CLIENT_ID, clientId).commit();
            if (mUserPrefs != null) {
                mUserPrefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
                if (mEmailPrefs != null) {
                    mEmailPrefs.edit().putString(PREF_CLIENT_ID, clientId).commit();
                }
            }
        }
    }


    /**
     * @return The client id
     */
    public String getClientId() {
        String defaultClientId = null;
        String clientId = null;
        if (mUserPrefs != null) {
            clientId = mUserPrefs.getString(PREF_CLIENT_ID, defaultClientId);
        }
        if (clientId == null) {
            if (mEmailPrefs != null) {
                clientId = mEmailPrefs.getString(PREF_CLIENT_ID, defaultClientId);
            }
        }
        return clientId;
    }

    /**
     * Set profile message
     *
     * @param message The url for profile's message
     */
    public void setProfileMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            mSp.edit().remove(PREF_PROFILE_MESSAGE).commit();
        } else {
            mSp.edit().putString(PREF_PROFILE_MESSAGE, message).commit();
        }
    }

    /**
     * @return The url for profile's message
     */
    public String getProfileMessage() {
        String defaultProfileMessage = null;
        String profileMessage = mSp.getString(PREF_PROFILE_MESSAGE, defaultProfileMessage);
        return profileMessage;
    }

    /**
     * Save last images id check, while browsing for new images
     *
     * @param lastIdCheck The last check for new uploads
     */
    public void setLastIdCheck(long lastIdCheck) {
        mSp.edit().putLong(PREF_LAST_ID_CHECK, lastIdCheck).commit();
    }

    /**
     * @return The last check for new uploads
     */
    public long getLastIdCheck() {
        return mSp.getLong(PREF_LAST_ID_CHECK, 0);
    }

    /**
     * Save last sync run
     *
     * @param lastSyncRun The last sync run
     */
    public void setLastSyncRun(long lastSyncRun) {
        mSp.edit().putLong(PREF_LAST_SYNC_RUN, lastSyncRun).commit();
    }

    /**
     * @return The last sync run
     */
    public long getLastSyncRun() {
        return mSp.getLong(PREF_LAST_SYNC_RUN, 0);
    }

    /**
     * Save last auto import check
     *
     * @param lastAutoImport The last auto import
     */
    public void setLastAutoImport(long lastAutoImport) {
        mSp.edit().putLong(PREF_LAST_AUTO_IMPORT, lastAutoImport).commit();
    }

    /**
     * @return The last auto impot run
     */
    public long getLastAutoImport() {
        return mSp.getLong(PREF_LAST_AUTO_IMPORT, 0);
    }

    /**
     * @return The timestamp of the last category info update
     */
    public long getLastCategoryInfoUpdate() {
        return mSp.getLong(PREF_LAST_CATEGORY_UPDATE_CHECK, 0);
    }

    /**
     * Save the last category info update time
     *
     * @param lastCategoryInfoUpdate The timestamp of the last category info update
     */
    public void setLastCategoryInfoUpdate(long lastCategoryInfoUpdate) {
        mSp.edit().putLong(PREF_LAST_CATEGORY_UPDATE_CHECK, lastCategoryInfoUpdate).commit();
    }

    public long getLastModelInfoUpdate() {
        return mSp.getLong(PREF_LAST_MODEL_INFO_UPDATE_CHECK, 0);
    }

    public void setLastModelInfoUpdate(long lastModelInfoUpdate) {
        mSp.edit().putLong(PREF_LAST_MODEL_INFO_UPDATE_CHECK, lastModelInfoUpdate).commit();
    }


    /**
     * @return Last signed server time
     */
    public Date getLastServerDate() {
        long time = mSp.getLong(PREF_LAST_SESSION_GET_INFO_TIME, 0);
        if (time==0){
            return null;
        }
        return new Date(time);
    }


    /**
     * Save last signed server time
     * @param lastSessionGetInfoTime Last signed server time (ignored if null)
     */
    public void setLastServerDate(Date lastSessionGetInfoTime) {
        if (lastSessionGetInfoTime != null) {
            mSp.edit().putLong(PREF_LAST_SESSION_GET_INFO_TIME, lastSessionGetInfoTime.getTime()).commit();
        }
    }

    /**
     * @return The last title inserted in metadata edit
     */
    public String getLastTitle() {
        String defaultLastTitle = null;
        String lastTitle = mSp.getString(PREF_LAST_TITLE, defaultLastTitle);
        return lastTitle;
    }


    /**
     * Save last categories list
     * @param categories Set of last selected categories (if null, reset)
     */
    public void setLastCategories(Set<String> categories) {
        if (categories != null) {
            mSp.edit().putStringSet(PREF_LAST_CATEGORIES, categories).commit();
        } else {
            mSp.edit().remove(PREF_LAST_CATEGORIES).commit();
        }
    }

    /**
     * @return The last categories found in metadata edit
     */
    public Set<String> getLastCategories() {
        Set<String> defaultCategories = null;
        Set<String> lastCategories = mSp.getStringSet(PREF_LAST_CATEGORIES, defaultCategories);
        return lastCategories;
    }

    /**
     * @return The last description inserted in metadata edit
     */
    public String getLastDescription() {
        String defaultLastDescription = null;
        String lastDescription = mSp.getString(PREF_LAST_DESCRIPTION, defaultLastDescription);
        return lastDescription;
    }

    /**
     * @return The last keywords inserted in metadata edit
     */
    public String getLastKeywords() {
        String defaultLastKeywords = null;
        String lastKeywords = mSp.getString(PREF_LAST_KEYWORDS, defaultLastKeywords);
        return lastKeywords;
    }

    /**
     * @return The last model releases inserted in metadata edit
     */
    public Set<String> getLastModelReleases() {
        Set<String> defaultFromdata = null;
        Set<String> savedData = mSp.getStringSet(PREF_LAST_MODEL_RELEASES, defaultFromdata);
        return savedData;
    }

    /**
     * Save last model releases for generic import
     * @param modelReleases List of selected model releases for generic import as submitted
     */
    public void setLastModelReleases(Set<String> modelReleases) {
        if (modelReleases != null) {
            mSp.edit().putStringSet(PREF_LAST_MODEL_RELEASES, modelReleases).commit();
        } else {
            mSp.edit().remove(PREF_LAST_MODEL_RELEASES).commit();
        }
    }

    /**
     * Reset metadata
     */
    public void resetLastPictureDetails() {
        SharedPreferences.Editor tmp = mSp.edit();
        tmp.remove(PREF_LAST_KEYWORDS);
        tmp.remove(PREF_LAST_TITLE);
        tmp.remove(PREF_LAST_DESCRIPTION);
        tmp.remove(PREF_LAST_KEYMASTER_COMMENTS);
        tmp.remove(PREF_LAST_MODEL_RELEASES);
        tmp.remove(PREF_LAST_CATEGORIES);
        tmp.commit();
    }

    public String getLastKeymasterComments() {
        String defaultLastKeymaster_comments = null;
        String lastComments = mSp.getString(PREF_LAST_KEYMASTER_COMMENTS, defaultLastKeymaster_comments);
        return lastComments;
    }

    /**
     * Save last title used in edit metadata window
     * @param title title used in edit metadata window
     */
    public void setLastTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            mSp.edit().remove(PREF_LAST_TITLE).commit();
        } else {
            mSp.edit().putString(PREF_LAST_TITLE, title).commit();
        }
    }

    /**
     * Save last description used in edit metadata window
     * @param description description used in edit metadata window
     */
    public void setLastDescription(String description) {
        if (TextUtils.isEmpty(description)) {
            mSp.edit().remove(PREF_LAST_DESCRIPTION).commit();
        } else {
            mSp.edit().putString(PREF_LAST_DESCRIPTION, description).commit();
        }
    }

    /**
     * Save last keywords used in edit metadata window
     * @param keywords keywords used in edit metadata window
     */
    public void setLastKeywords(String keywords) {
        if (TextUtils.isEmpty(keywords)) {
            mSp.edit().remove(PREF_LAST_KEYWORDS).commit();
        } else {
            mSp.edit().putString(PREF_LAST_KEYWORDS, keywords).commit();
        }
    }

    /**
     * Save last keymaster comments used in edit metadata window
     * @param comments keymaster comments used in edit metadata window
     */
    public void setLastKeymasterComments(String comments) {
        if (TextUtils.isEmpty(comments)) {
            mSp.edit().remove(PREF_LAST_KEYMASTER_COMMENTS).commit();
        } else {
            mSp.edit().putString(PREF_LAST_KEYMASTER_COMMENTS, comments).commit();
        }
    }

    /**
     * @return The last used time for cache check
     */
    public long getLastCacheCheck() {
        return mSp.getLong(PREF_LAST_CACHE_CHECK, 0);
    }

    /**
     * Save last cache check
     *
     * @param lastCacheCheck The last timestamp for cache check
     */
    public void setLastCacheCheck(long lastCacheCheck) {
        mSp.edit().putLong(PREF_LAST_CACHE_CHECK, lastCacheCheck).commit();
    }

    /**
     * Should App cache pending photos
     *
     * @return Returns if should cache pending photos.
     */
    public boolean shouldCachePendingPhotos() {
        return mSp.getBoolean(PREF_CACHE_PENDING, false);
    }

    /**
     * Toggle switch for caching pending and action needed photos
     *
     * @param shouldCachePendingPhotos The switch on cache pending photos.
     */
    public void setShouldCachePendingPhotos(boolean shouldCachePendingPhotos) {
        mSp.edit().putBoolean(PREF_CACHE_PENDING, shouldCachePendingPhotos).commit();
    }

    /**
     * Saves the access token for authenticiated but unlogged mode (during sync/import)
     *
     * @param temporarilyAuthToken The temporarily auth token
     */
    public void setTemporarilyAuthToken(String temporarilyAuthToken) {
        if (TextUtils.isEmpty(temporarilyAuthToken)) {
            mSp.edit().remove(PREF_TMP_TOKEN).commit();
        } else {
            mSp.edit().putString(PREF_TMP_TOKEN, temporarilyAuthToken).commit();
        }
    }

    /**
     * Retrieve the access token for authenticiated but unlogged mode (during sync/import)
     *
     * @return The temporarily auth token
     */
    public String getTemporarilyAuthToken() {
        String result = mSp.getString(PREF_TMP_TOKEN, null);
        return result;
    }

    public void removeTemporarilyAuthToken() {
        setTemporarilyAuthToken(null);
    }


    /**
     * Saves the user's current access token.
     *
     * @param token the user's current access token.
     */
    public void setUserLastAuthToken(String token) {
        if (mUserPrefs != null) {
            mUserPrefs.edit().putString("last_access_token", token).commit();
        }
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putString("last_access_token", token).commit();
        }
    }


    /**
     * Saves the hash for the access token.
     *
     * @param authmd5 The hash for the access token
     */
    public void setAuthMd5(String authmd5) {
        if (mUserPrefs != null) {
            mUserPrefs.edit().putString("auth_md5", authmd5).commit();
        }
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putString("auth_md5", authmd5).commit();
        }
    }

    /**
     * Retrieves hash for the user's latest session access token.
     *
     * @return the hash for the user's latest session access token.
     */
    public String getAuthMd5() {
        String tmp = null;
        if (mUserPrefs != null) {
            tmp = mUserPrefs.getString("auth_md5", "");
        }
        if ((tmp == null || "".equals(tmp))) {
            if (mEmailPrefs != null) {
                tmp = mEmailPrefs.getString("auth_md5", "");
            }
        }
        return tmp;
    }



    private void setJSONObject(String key, JSONObject value) {
        String json = null;
        if(value != null) {
            json = value.toString();
        }
        mSp.edit().putString(key, json).commit();
    }

    private JSONObject getJSONObject(String key) {
        String json = mSp.getString(key, null);
        if(json != null) {
            try {
                return new JSONObject(json);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /*
     * Stores user community stats.
     */
    public void setCommunityStats(JSONObject communityStats) {
        setJSONObject(PREF_COMMUNITY_STATS, communityStats);
    }

    /*
    * Returns user community stats.
    */
    public JSONObject getCommunityStats() {
        return getJSONObject(PREF_COMMUNITY_STATS);
    }


    /*
    * Stores last import status.
    */
    public void setImportStatus(JSONObject importStatus) {
        setJSONObject(PREF_IMPORT_STATUS, importStatus);
    }

    /*
    * Returns last import status.
    */
    public JSONObject getImportStatus() {
        return getJSONObject(PREF_IMPORT_STATUS);
    }


    public void setLastTimestampForNewImagesCheck() {
        mSp.edit().putLong(PREF_LAST_NEW_IMAGES_CHECK_TIMESTAMP, System.currentTimeMillis()).commit();
    }

    public long getLastTimestampForNewImagesCheck() {
        return mSp.getLong(PREF_LAST_NEW_IMAGES_CHECK_TIMESTAMP, 0);
    }


    /**
     * Save current timestamp as last access
     */
    public void setLastAccess() {
        mSp.edit().putLong(PREF_LAST_ACCESS, System.currentTimeMillis()).commit();
    }


    /**
     * @return timestamp of the last access
     */
    public long getLastAccess() {
        long defaultLastAccess = 0;
        return  mSp.getLong(PREF_LAST_ACCESS, defaultLastAccess);
    }


    public void setLastAppStart() {
        mSp.edit().putLong(PREF_LAST_APP_START, System.currentTimeMillis()).commit();
    }

    /**
     * @return timestamp of the last app start
     */
    public long getLastAppStart() {
        long defaultLastAppStart = 0;
        return mSp.getLong(PREF_LAST_APP_START, defaultLastAppStart);
    }

    public void setLastReview() {
        mSp.edit().putLong(PREF_LAST_REVIEW, System.currentTimeMillis()).commit();
    }

    /**
     * @return timestamp when the last review modal was displayed
     */
    public long getLastReview() {
        return mSp.getLong(PREF_LAST_REVIEW, 0);
    }

    public void setAppInstallDate(long l) {
        mSp.edit().putLong(PREF_INSTALL_DATE, l).commit();
    }

    public long getAppInstallDate() {
        return mSp.getLong(PREF_INSTALL_DATE, -1);
    }


    public void setOpeningAppCount(int appCount) {
        mUserPrefs.edit().putInt(PREF_OPENING_APP_COUNT, appCount).commit();
    }

    public int getOpeningAppCount() {
        return mUserPrefs.getInt(PREF_OPENING_APP_COUNT, 0);
    }

    public void setReviewPanelActive(boolean isReviewPanelActive) {
        mUserPrefs.edit().putBoolean(PREF_REVIEW_PANEL_ACTIVE, isReviewPanelActive).commit();
        mEmailPrefs.edit().putBoolean(PREF_REVIEW_PANEL_ACTIVE, isReviewPanelActive).commit();
    }

    public boolean isReviewPanelActive() {
        if (mUserPrefs != null) {
            return mUserPrefs.getBoolean(PREF_REVIEW_PANEL_ACTIVE, true);
        }
        if (mEmailPrefs != null) {
            return mEmailPrefs.getBoolean(PREF_REVIEW_PANEL_ACTIVE, true);
        }
        return true;
    }

    public void setReviewSales(int sales) {
        mUserPrefs.edit().putInt(PREF_REVIEW_SALES, sales).commit();
        mEmailPrefs.edit().putInt(PREF_REVIEW_SALES, sales).commit();
    }

    public int getReviewSales() {
        int defautSales = -1;
        int result = mUserPrefs.getInt(PREF_REVIEW_SALES, defautSales);
        if (result == -1) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getInt(PREF_REVIEW_SALES, defautSales);
            }
        }
        return result;
    }

    /**
     * @param earningList Earnings to store as JSON
     */
    public void setEarningList(List<Earning> earningList) {
        Type listType = new TypeToken<List<Earning>>() {
        }.getType();
        Gson gson = new Gson();
        String responseBody = gson.toJson(earningList, listType);
        mUserPrefs.edit().putString(PREF_EARNINGS_LIST, responseBody).commit();
        mEmailPrefs.edit().putString(PREF_EARNINGS_LIST, responseBody).commit();
    }

    /**
     * @return The stored earnings, or null if missing or unreadable
     */
    public List<Earning> getEarningList() {
        Type listType = new TypeToken<List<Earning>>() {
        }.getType();
        Gson gson = new Gson();
        String responseBody = mUserPrefs.getString(PREF_EARNINGS_LIST, null);
        if (responseBody == null) {
            if (mEmailPrefs != null) {
                responseBody = mEmailPrefs.getString(PREF_EARNINGS_LIST, null);
            }
        }
        try{
            List<Earning> earnings = gson.fromJson(responseBody, listType);
            return earnings;
        } catch (JsonSyntaxException | NullPointerException e){
            return null;
        }
    }


    /**
     * @param onlineFiles Online files to store as JSON
     */
    public void setOnlineFilesList(List<OnlineFile> onlineFiles) {
        Type listType = new TypeToken<List<OnlineFile>>() {
        }.getType();
        Gson gson = new Gson();
        String responseBody = gson.toJson(onlineFiles, listType);
        mUserPrefs.edit().putString(PREF_ONLINE_FILES_LIST, responseBody).commit();
        mEmailPrefs.edit().putString(PREF_ONLINE_FILES_LIST, responseBody).commit();

    }

    /**
     * @return The stored online files, or null if missing or unreadable
     */
    public List<OnlineFile> getOnlineFilesList() {
        Type listType = new TypeToken<List<OnlineFile>>() {
        }.getType();
        Gson gson = new Gson();
        String responseBody = mUserPrefs.getString(PREF_ONLINE_FILES_LIST, null);
        if (responseBody == null) {
            if (mEmailPrefs != null) {
                responseBody = mEmailPrefs.getString(PREF_ONLINE_FILES_LIST, null);
            }
        }

        try {
            List<OnlineFile> user = gson.fromJson(responseBody, listType);
            return user;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    public int getEarningsCount() {
        int result = -1;
        if (mUserPrefs != null) {
            result = mUserPrefs.getInt(PREF_EARNINGS_COUNT, -1);
        }
        if (result == -1) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getInt(PREF_EARNINGS_COUNT, -1);
            }
        }
        return result;
    }

    public void setEarningsCount(int value) {
        if (mUserPrefs != null) {
            mUserPrefs.edit().putInt(PREF_EARNINGS_COUNT, value).commit();
        }
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putInt(PREF_EARNINGS_COUNT, value).commit();
        }
    }

    public void putString(String key, String value) {
        if (mUserPrefs != null) {
            mUserPrefs.edit().putString(key, value).commit();
        }
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putString(key, value).commit();
        }
    }

    public String getString(String key) {
        String result = null;
        if (mUserPrefs != null) {
            result = mUserPrefs.getString(key, null);
        }
        if (result == null) {
            if (mEmailPrefs != null) {
                result = mEmailPrefs.getString(key, null);
            }
        }
        return result;
    }


    public void saveUserProfileResponse(ApiResponse response) {
        mUserPrefs.edit().putString(PREF_CACHE_USER_PROFILE_RESPONSE, response.data.toString()).commit();
        if (mEmailPrefs != null) {
            mEmailPrefs.edit().putString(PREF_CACHE_USER_PROFILE_RESPONSE, response.data.toString()).commit();
        }
    }

    public JSONObject getUserProfileResponse() {
        String responseBody = mUserPrefs.getString(PREF_CACHE_USER_PROFILE_RESPONSE, null);
        if (responseBody == null) {
            if (mEmailPrefs != null) {
                responseBody = mEmailPrefs.getString(PREF_CACHE_USER_PROFILE_RESPONSE, null);
            }
        }
        if (responseBody != null) {
            try {
                return new JSONObject(responseBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    private void mergeEmailAndUserPrefs() {
        if (mSp == null) {
            mContext.getSharedPreferences(PREF_SHARED, Context.MODE_PRIVATE);
        }
        if (mUserPrefs == null) {
            String userName = mSp.getString(PREF_USERNAME, "");
            initUserPreferences(userName);
        }
        if (mEmailPrefs == null) {
            String emailUser = getEmail();
            initEmailPreferences(emailUser);
        }
        extractData(mSp, mUserPrefs.edit());
        extractData(mUserPrefs, mEmailPrefs.edit());

        Map<String, ?> emailMap = mEmailPrefs.getAll();
        Map<String, ?> userMap = mUserPrefs.getAll();
        SharedPreferences.Editor userMapEditor = mUserPrefs.edit();

        // copy only the email values the user file does not have yet
        for (Map.Entry<String, ?> entry : emailMap.entrySet()) {
            String key = entry.getKey();
            if (userMap.get(key) == null) {
                addObject(userMapEditor, key, emailMap.get(key));
            }
        }
        userMapEditor.commit();
    }


    private void extractData(SharedPreferences source, SharedPreferences.Editor destination) {
        Map<String, ?> keys = source.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String key = entry.getKey();
            addObject(destination, key, keys.get(key));
        }
        destination.commit();
    }

    private void addObject(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, ((boolean) value));
        }
        if (value instanceof String) {
            editor.putString(key, ((String) value));
        }
        if (value instanceof Float) {
            editor.putFloat(key, ((float) value));
        }
        if (value instanceof Long) {
            editor.putLong(key, ((long) value));
        }
        if (value instanceof Integer) {
            editor.putInt(key, ((int) value));
        }
        if (value instanceof Set) {
            editor.putStringSet(key, ((Set<String>) value));
        }
    }

    public void setSuggestTicket(int ticketId, int picId) {
        mSp.edit().putInt(PREF_SUGGEST_TICKET_ID, ticketId).putInt(PREF_SUGGEST_PICTURE_ID, picId).apply();
    }

    public int getSuggestTicketId(){
        return mSp.getInt(PREF_SUGGEST_TICKET_ID, 0);
    }

    public int getSuggestPictureId(){
        return mSp.getInt(PREF_SUGGEST_PICTURE_ID, 0);
    }
    public void clearSuggestTicket(){
        mSp.edit().remove(PREF_SUGGEST_TICKET_ID).remove(PREF_SUGGEST_PICTURE_ID).apply();
    }

    public Set<String> getBackgroundSyncActiveWorkers() {
        Set<String> saved = mSp.getStringSet(PREF_BACKGROUND_SYNC_ACTIVE_WORKERS, null);
        if (saved != null){
            return new HashSet<String>(saved);
        }
        return new HashSet<>();
    }

    public void setBackgroundSyncActiveWorkers(Set<String> active) {
        mSp.edit().putStringSet(PREF_BACKGROUND_SYNC_ACTIVE_WORKERS, active).apply();
    }

}
