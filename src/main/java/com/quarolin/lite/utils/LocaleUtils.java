package com.quarolin.lite.utils;

import com.quarolin.lite.App;
import com.quarolin.lite.connection.ApiResponse;
import com.quarolin.lite.connection.Connection;
import com.quarolin.lite.events.CountriesLoadedEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

/**
 * Countries come from the server (GetAccountLists, "Countries": {"<CountryId>": "<name>"}), since
 * the profile sends the server's CountryId. The list is empty until refreshCountries() has loaded
 * it. US states are a fixed list of names and two-letter codes.
 */
public class LocaleUtils {
    private static final String TAG = LocaleUtils.class.getName();

    private static final String[][] US_STATES = {
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
            {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
            {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
            {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
            {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
            {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
            {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
            {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
            {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
            {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"}
    };

    // Replaced as a whole by refreshCountries, never changed in place.
    private static volatile ArrayList<String> sCountryNames = new ArrayList<>();
    private static volatile JSONArray sCountryCodes = new JSONArray();

    /**
     * Country names sorted by name; empty until loaded.
     */
    public static ArrayList<String> getCountryNames() {
        return sCountryNames;
    }

    /**
     * Objects {"code": CountryId, "name": country name}, in the order of getCountryNames().
     */
    public static JSONArray getCountryCodes() {
        return sCountryCodes;
    }

    /**
     * The server's CountryId for a country name (case-insensitive), or null when unknown.
     */
    public static String getCountryNumericCode(String countryName) {
        if (countryName == null) {
            return null;
        }
        JSONArray codes = sCountryCodes;
        for (int i = 0; i < codes.length(); i++) {
            JSONObject country = codes.optJSONObject(i);
            if (country != null && countryName.equalsIgnoreCase(country.optString("name"))) {
                return country.optString("code");
            }
        }
        return null;
    }

    /**
     * Loads the countries from the server on a background thread, then posts CountriesLoadedEvent
     * (also when loading failed, with the lists unchanged).
     */
    public static void refreshCountries() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse response = Connection.getAccountLists();
                if (response.isSuccess() && response.data != null) {
                    try {
                        setCountries(response.data.getJSONObject("Countries"));
                    } catch (JSONException e) {
                        RemoteLog.d(TAG, e);
                    }
                }
                App.getInstance().getBus().post(new CountriesLoadedEvent());
            }
        }).start();
    }

    private static void setCountries(JSONObject countries) throws JSONException {
        ArrayList<String[]> entries = new ArrayList<>();
        Iterator<String> keys = countries.keys();
        while (keys.hasNext()) {
            String code = keys.next();
            entries.add(new String[]{countries.getString(code), code});
        }
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(entries, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return collator.compare(a[0], b[0]);
            }
        });

        ArrayList<String> names = new ArrayList<>();
        JSONArray codes = new JSONArray();
        for (String[] entry : entries) {
            names.add(entry[0]);
            JSONObject country = new JSONObject();
            country.put("code", entry[1]);
            country.put("name", entry[0]);
            codes.put(country);
        }
        sCountryCodes = codes;
        sCountryNames = names;
    }

    public static ArrayList<String> getStateNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String[] state : US_STATES) {
            names.add(state[0]);
        }
        return names;
    }

    /**
     * The two-letter code of a state name or code (case-insensitive). Any other text is returned
     * as it is.
     */
    public static String getStateCode(String state) {
        if (state == null) {
            return null;
        }
        for (String[] s : US_STATES) {
            if (s[0].equalsIgnoreCase(state.trim()) || s[1].equalsIgnoreCase(state.trim())) {
                return s[1];
            }
        }
        return state;
    }

    /**
     * The name of a state code or name (case-insensitive). Any other text is returned as it is.
     */
    public static String getStateName(String state) {
        if (state == null) {
            return null;
        }
        for (String[] s : US_STATES) {
            if (s[1].equalsIgnoreCase(state.trim()) || s[0].equalsIgnoreCase(state.trim())) {
                return s[0];
            }
        }
        return state;
    }
}
