package com.ixlefen.maxipay.ServiceClient;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixlefen.maxipay.Model.HTUser;

/**
 * Reads what the app keeps in SharedPreferences. The sign-in, which is not part of this code,
 * stores the user as Gson JSON under USER_KEY in the preferences named PREFS_NAME.
 */
public class PrefsManager {

    public static final String PREFS_NAME = "MaxiPay";
    public static final String USER_KEY = "HTUser";

    private static PrefsManager sharedInstance;
    private final SharedPreferences preferences;

    private PrefsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        sharedInstance = new PrefsManager(context.getApplicationContext());
    }

    public static PrefsManager getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The signed-in user, or null when none is stored.
     */
    public HTUser getHTUser() {
        return new Gson().fromJson(preferences.getString(USER_KEY, null), HTUser.class);
    }
}
