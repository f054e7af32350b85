package com.welrotec.bms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.android.tpush.XGPushManager;
import com.welrotec.bms.R;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.model.Bike;
import com.welrotec.bms.model.BikeSite;
import com.welrotec.bms.model.RentInfo;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.util.BitmapUtil;
import com.welrotec.bms.util.OrderApi;
import com.welrotec.bms.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Statics the screens share: the session check on a reply, the open activities, push alias,
 * device id, network state, files and the rent data of a reply.
 */
public class ActivityHelper {

    /**
     * The error code of a reply whose session (remember_token) is no longer valid.
     */
    private static final int SESSION_EXPIRED = 401;

    /**
     * The open activities, in the order they were created; BaseActivity adds and removes itself.
     */
    static final List<Activity> activities = new ArrayList<Activity>();

    /**
     * Starts the app with no open activity.
     */
    public static void init() {
        activities.clear();
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The error object of a failed reply ({"success":false,"error":{...}}, the error possibly
     * written as a JSON string or a plain message); null for a successful reply.
     */
    static JSONObject errorOf(JSONObject reply) {
        if (reply == null || reply.getBooleanValue("success")) {
            return null;
        }
        Object error = reply.get("error");
        if (error instanceof JSONObject) {
            return (JSONObject) error;
        }
        if (error instanceof String) {
            String text = ((String) error).trim();
            if (text.startsWith("{")) {
                return JSON.parseObject(text);
            }
            JSONObject plain = new JSONObject();
            plain.put("message", text);
            return plain;
        }
        return null;
    }

    /**
     * True when the reply says the session has expired: the stored user is logged out, the
     * message is shown and the login screen opens; the caller then closes itself.
     */
    public static boolean isSessionExpired(Context context, String body) {
        JSONObject error;
        try {
            error = errorOf(JSON.parseObject(body));
        } catch (JSONException e) {
            return false;
        }
        if (error == null || error.getIntValue("code") != SESSION_EXPIRED) {
            return false;
        }
        new OrderApi(context).remove("userInfo");
        String message = error.getString("message");
        Toast.makeText(context, StringUtil.isBlank(message) ? context.getString(R.string.str_login_expired) : message,
            Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Caches the downloaded bike picture (10025) in the file the store names, so the next visit
     * shows it without a download. True when it was saved.
     */
    public static boolean cacheBikePicture(Object[] params, OrderApi store) {
        if (params.length < 2 || !(params[0] instanceof Bitmap) || !"10025".equals(params[1].toString())) {
            return false;
        }
        if (StringUtil.isBlank(store.getString("bike_pic_local_file_path"))) {
            store.putString("bike_pic_local_file_path", AppConstants.bikePicPath);
        }
        return BitmapUtil.saveBitmap((Bitmap) params[0], new File(store.getString("bike_pic_local_file_path"))) != null;
    }

    /**
     * The WeChat app id, from the application's "weixinpay" meta-data.
     */
    public static String getWeixinAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("weixinpay");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The number rounded half up to the given decimals, e.g. ("12.345", 2) gives "12.35" and
     * ("12", 2) gives "12.0"; a missing or unreadable number counts as 0.
     */
    public static String formatDecimal(String number, int decimals) {
        BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (NullPointerException | NumberFormatException e) {
            value = BigDecimal.ZERO;
        }
        return String.valueOf(value.setScale(decimals, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * Binds the rider's phone as the push alias and keeps it in the "phone_number" preferences.
     */
    public static void bindPushAlias(Context context, String phone) {
        if (StringUtil.isBlank(phone)) {
            return;
        }
        context.getSharedPreferences("phone_number", Context.MODE_PRIVATE).edit().putString("phone_number", phone).apply();
        XGPushManager.registerPush(context, phone);
    }

    /**
     * After a lock is bound: the stored lock and the rider's phone go where AccountBindInfoActivity
     * reads them (the "device_id" and "phone_number" preferences), and the phone is the push alias.
     */
    public static void updateBikeStatus(Context context, String phone) {
        Bike bike = new OrderApi(context).getBike();
        context.getSharedPreferences("device_id", Context.MODE_PRIVATE).edit()
            .putString("device_id", bike == null ? "" : bike.ble_name).apply();
        bindPushAlias(context, phone);
    }

    /**
     * The id of this phone (ANDROID_ID, or a generated one), kept in the "device" preferences.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", "");
        if (StringUtil.isBlank(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtil.isBlank(id)) {
                id = UUID.randomUUID().toString();
            }
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Asks for the alarm route of the bound lock (10034); the activity receives the reply. The
     * rider's session holds the lock's number from the login or the binding on.
     */
    public static void startLocation(Activity activity, OrderApi store) {
        User user = store.getUser();
        if (user == null || StringUtil.isBlank(user.ble_name)) {
            return;
        }
        ApiClient.alarmRoute(activity, 10034, user.id, user.ble_name,
            activity instanceof BaseActivity ? ((BaseActivity) activity).progressDialog : null);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Opens the package installer on the downloaded apk.
     */
    public static void installApk(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Copies a file, creating the target's folder; false when there is none to copy (a null
     * path) or it cannot be read or written.
     */
    public static boolean copyFile(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File target = new File(to);
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Before a picture is taken or picked, or the scanner opens: the app's folder exists and no
     * picture of an earlier pick is left in the temp file.
     */
    public static void reset() {
        new File(AppConstants.appDir).mkdirs();
        new File(AppConstants.tempDir + ".jpg").delete();
    }

    /**
     * The width and height the view wants, measured without limits.
     */
    public static int[] measureView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * Fills what the plain parse of the reply's result left unset: the bike sites around the ride
     * (an empty list when the reply has none).
     */
    public static void applyRentResult(JSONObject reply, RentInfo rentInfo) {
        if (rentInfo == null || rentInfo.bikesiteList != null) {
            return;
        }
        JSONObject result = reply == null ? null : JSON.parseObject(reply.getString("result"));
        List<BikeSite> sites = result == null ? null : JSON.parseArray(result.getString("bikesiteList"), BikeSite.class);
        rentInfo.bikesiteList = sites == null ? new ArrayList<BikeSite>() : new ArrayList<BikeSite>(sites);
    }

    /**
     * After the lock is unbound: the stored user follows the stored bike, so the map screen
     * shows or hides its lock button when it resumes.
     */
    public static void refreshMapView(BaseActivity map) {
        if (map == null) {
            return;
        }
        User user = map.userManager.getUser();
        if (user != null) {
            user.isBindBike = map.userManager.getBike() != null;
            map.userManager.saveUser(user);
        }
    }
}
