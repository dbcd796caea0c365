/*
 * Wraps the app's default SharedPreferences to store strings, booleans, lists of strings and lists
 * of JSONObjects under string keys. A list is saved as one string, its elements joined by a fixed
 * separator, and read back by splitting on that same separator. A JSON list goes through the same
 * path, converting each object to its text on write and parsing it back on read. Writes go through
 * apply(), so they reach memory at once and disk later.
 */
package com.nordetro.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class PreferencesStore {
    private SharedPreferences preferences;
    private String empty = "";

    public PreferencesStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing key reads as an empty string, not null.
     */
    public String getString(String key) {
        return preferences.getString(key, empty);
    }

    /**
     * Rejects a null key or value with NullPointerException before anything is written.
     */
    public void putString2(String key, String value) {
        requireNonNullKey(key);
        requireNonNullValue(value);

        preferences.edit().putString(key, value).apply();
    }

    /**
     * Each object is stored as its toString() text, so a later getJsonList can rebuild it; a null
     * list throws NullPointerException in the loop.
     */
    public void putJsonList(String key, ArrayList<JSONObject> value) {
        requireNonNullKey(key);

        ArrayList<String> strList = new ArrayList<>();
        for (JSONObject jsonObject : value) {
            strList.add(jsonObject.toString());
        }

        putStringList(key, strList);
    }

    public void putBoolean2(String key, boolean value) {
        requireNonNullKey(key);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The separator must match the one in putStringList. A missing key gives an empty string,
     * which splits into an empty list. An element that itself contains the separator does not come
     * back as a single element.
     */
    public ArrayList<String> getStringList(String key) {
        String pref = preferences.getString(key, empty);
        return new ArrayList<>(Arrays.asList(TextUtils.split(pref, "\u201a\u2017\u201a")));
    }

    // Lists are stored as one string joined by an unusual separator
    public void putStringList(String key, ArrayList<String> value) {
        requireNonNullKey(key);

        String[] myStringList = value.toArray(new String[value.size()]);

        preferences.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", myStringList)).apply();
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Parsing stops at the first element that is not valid JSON; the objects parsed before it are
     * still returned.
     */
    public ArrayList<JSONObject> getJsonList(String key) {
        ArrayList<String> strList = getStringList(key);

        ArrayList<JSONObject> jsonObjectList = new ArrayList<>();

        try {
            for (String str : strList) {
                jsonObjectList.add(new JSONObject(str));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObjectList;
    }

    /**
     * Public so that other callers can apply the same null-key rule.
     */
    public void requireNonNullKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    public void requireNonNullValue(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

}
