/*
 * STAND-IN, part of the ConnectionHelper stand-in (see there): the device's user data that the
 * platform's client SDK keeps, held in SharedPreferences.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the login, password and per-id subscription flags in private SharedPreferences; load reads
 * keys prefixed "subscription:", and save clears the file, then commits everything again.
 */
public class UserData {

    private static final String PREFERENCES = "ConnectionUserData";

    String _login;
    String _password;
    private final HashMap<String, Boolean> _subscriptionsValid = new HashMap<String, Boolean>();

    static UserData load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        UserData data = new UserData();
        data._login = prefs.getString("login", null);
        data._password = prefs.getString("password", null);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("subscription:")) {
                data._subscriptionsValid.put(entry.getKey().substring(13), (Boolean) entry.getValue());
            }
        }
        return data;
    }

    public void setSubscriptionValid(String id, boolean valid) {
        _subscriptionsValid.put(id, valid);
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        editor.putString("login", _login).putString("password", _password);
        for (Map.Entry<String, Boolean> entry : _subscriptionsValid.entrySet()) {
            editor.putBoolean("subscription:" + entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
