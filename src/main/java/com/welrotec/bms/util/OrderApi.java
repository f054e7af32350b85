package com.welrotec.bms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.model.User;

/**
 * The user and key-value store of the app, kept in one SharedPreferences file. The logged-in
 * User is stored as JSON under "userInfo" and the bound lock under "bike"; the other keys hold
 * plain strings (picture URLs and paths, "latest_push_msg", "bike_trade_num", "deviceID" ...) or
 * the "msg_status" switch.
 */
public class OrderApi {

    private static final String PREFS_NAME = "welrotec_bms";

    private static final String KEY_USER = "userInfo";

    private static final String KEY_BIKE = "bike";

    private final SharedPreferences preferences;

    public OrderApi(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The logged-in user, or null when nobody is logged in.
     */
    public User getUser() {
        String json = preferences.getString(KEY_USER, null);
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, User.class);
    }

    /**
     * Replaces the stored user; null logs out.
     */
    public void saveUser(User user) {
        if (user == null) {
            remove(KEY_USER);
        } else {
            putString(KEY_USER, JSON.toJSONString(user));
        }
    }

    /**
     * The login token of the stored user, or null when there is none.
     */
    public String getToken() {
        User user = getUser();
        return user == null || TextUtils.isEmpty(user.remember_token) ? null : user.remember_token;
    }

    /**
     * The lock bound to the account, or null when none is bound.
     */
    public Bike getBike() {
        String json = preferences.getString(KEY_BIKE, null);
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, Bike.class);
    }

    public void saveBike(Bike bike) {
        putString(KEY_BIKE, JSON.toJSONString(bike));
    }

    /**
     * A missing key reads as "".
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void put(String key, Boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
