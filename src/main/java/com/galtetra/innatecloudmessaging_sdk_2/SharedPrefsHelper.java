/*
 * Process-wide singleton over the private "icm" SharedPreferences file, used to persist
 * registration details and read them back. The first getInstance call fixes the Context, and later
 * calls ignore their argument. save writes one typed value synchronously, and the getters return 0
 * or an empty string for keys never saved.
 */
package com.galtetra.innatecloudmessaging_sdk_2;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    private static Context ctx;
    private SharedPreferences sharedPreferences;
    private static SharedPrefsHelper instance;
    private static final String SHARED_PREFS_NAME = "icm";

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SharedPrefsHelper getInstance(Context applicationCtx) {
        if (instance == null) {
            ctx = applicationCtx;
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPrefsHelper() {
        instance = this;
        sharedPreferences = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Enums are stored by toString, and a null value commits without writing anything. Any other
     * type, such as a Double, throws before commit, so nothing is saved.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        if (value instanceof Boolean)
            prefsEditor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            prefsEditor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            prefsEditor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            prefsEditor.putLong(key, (Long) value);
        else if (value instanceof String)
            prefsEditor.putString(key, (String) value);
        else if (value instanceof Enum)
            prefsEditor.putString(key, value.toString());
        else if (value != null)
            throw new RuntimeException("Attempting to save non-supported preference");

        // commit writes synchronously and blocks until the value is stored.
        prefsEditor.commit();
    }

    public int getAppVersion() {
        return sharedPreferences.getInt("AppVersion", 0);
    }

    public String getFCMRegistrationID() {
        return sharedPreferences.getString("FCMRegID", "");
    }

    public String getDeviceID() {
        return sharedPreferences.getString("DeviceID", "");
    }

    /**
     * Undoes the reversal applied when subscribeToFcm saved the key; an unset key gives "".
     */
    public String getApiKey() {
        return new StringBuilder(sharedPreferences.getString("ApiKey", "")).reverse().toString();
    }

    public String getApiSecret() {
        return new StringBuilder(sharedPreferences.getString("ApiSecret", "")).reverse().toString();
    }

    /**
     * Read as a string because subscribeToFcm saves the ID already converted to text.
     */
    public String getApiID() {
        return sharedPreferences.getString("ApiID", "");
    }

    public String getAppID() {
        return sharedPreferences.getString("AppID", "");
    }
}
