package com.welrotec.bms.net;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.config.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's calls to the backend. Each method posts a form to one path under the base URL (system
 * property {@code bms.api.url}, read on every call, default http://127.0.0.1:8080/) on a worker
 * thread and answers on the main thread with {@code onResult(body, taskId, errorText)}: body is the
 * reply text, a Bitmap (image downloads) or a File (APK download), or null on failure, when
 * errorText says why. The task id is the caller's own label and is only echoed back.
 *
 * <p>The answer goes to the first ResultCallback among the explicit callback arguments and then the
 * caller (first argument). A Dialog in the dialog slot is shown while the call runs and dismissed
 * after it; where a trailing {@code show} flag is passed, the dialog is shown only when it is true.
 */
public final class ApiClient {
    public static final String BASE_URL_PROPERTY = "bms.api.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";
    private static final int TIMEOUT_MS = 15000;
    /** One worker, as AsyncTask's default: calls run and answer in the order they were made. */
    private static final ExecutorService WORKERS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ApiClient");
        t.setDaemon(true);
        return t;
    });
    /** Calls in flight per dialog (main thread only): the dialog closes when the last one ends. */
    private static final Map<Dialog, Integer> OPEN_DIALOGS = new WeakHashMap<>();

    private interface Fetch {
        Object run(String baseUrl) throws IOException;
    }

    private interface OnBody {
        void accept(Object body);
    }

    // ---- account --------------------------------------------------------------------------

    /** SMS code for a phone number; the reply's checkCode is the code sent. */
    public static void getVerifyCode(Object caller, int id, String phone, Object dialog) {
        call(caller, dialog, true, id, form("account/code", "phone", phone));
    }

    /** Login by phone and SMS code: isRegisted 0 for an unknown phone, else userDto. */
    public static void login(Object caller, int id, String phone, String code, Object dialog) {
        call(caller, dialog, true, id, form("account/login", "phone", phone, "code", code));
    }

    /** Register (or log in) by phone and SMS code after accepting the protocol: userDto. */
    public static void registerByPhone(Object caller, int id, String phone, String code, Object dialog) {
        call(caller, dialog, true, id, form("account/register", "phone", phone, "code", code));
    }

    public static void autoLogin(Object caller, int id, String phone, String token, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("account/autologin", "phone", phone, "token", token));
    }

    public static void logout(Object caller, int id, String userId, Object dialog) {
        call(caller, dialog, true, id, form("account/logout", "user_id", userId));
    }

    /** The user of a phone number (userDto). */
    public static void queryUserInfo(Object caller, int id, Object dialog, String phone) {
        call(caller, dialog, true, id, form("account/user", "phone", phone));
    }

    public static void updateNickname(Object caller, int id, String userId, String nickname, Object dialog) {
        call(caller, dialog, true, id, form("account/nickname", "user_id", userId, "nickname", nickname));
    }

    /** The version the backend offers (VersionInfo). */
    public static void checkVersion(Object caller, int id, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("version"));
    }

    // ---- identity and profile -------------------------------------------------------------

    /** Deposit and identity state (AuthenticationStatus). */
    public static void queryAuthenticationStatus(Object caller, int id, String userId, Object dialog) {
        call(caller, dialog, true, id, form("auth/status", "user_id", userId));
    }

    /** Real-name authentication by identity number. */
    public static void submitAuthentication(Object caller, String userId, String name, int type, String idNo,
            int id, Object dialog) {
        call(caller, dialog, true, id, form("auth/submit", "user_id", userId, "name", name, "user_type", type,
                "id_no", idNo));
    }

    /** Real-name authentication by a document photo (an uploaded image URL) and a school. */
    public static void submitAuthentication(Object caller, String userId, String name, String img, int type,
            int schoolId, int id, Object dialog) {
        call(caller, dialog, true, id, form("auth/submit", "user_id", userId, "name", name, "img", img,
                "user_type", type, "school_id", schoolId));
    }

    /** Feedback on a bike, with an optional uploaded photo URL. */
    public static void submitFeedback(Object caller, int id, String userId, String bikeNo, String damage,
            String fault, String infraction, String text, String imgUrl, Object dialog) {
        call(caller, dialog, true, id, form("feedback", "user_id", userId, "bike", bikeNo, "damage", damage,
                "fault", fault, "infraction", infraction, "text", text, "img", imgUrl));
    }

    /**
     * Uploads a picture file (a path or a file: URI) as the request body; the reply's imgUrl
     * serves it back. owner is the picture type (1 bike, 2 authentication) or the user id.
     */
    public static void uploadImage(Object caller, String path, int id, Object owner) {
        upload(caller, "upload", path, id, owner);
    }

    /** Uploads the rider's head portrait as uploadImage does; the backend makes it their headimg. */
    public static void uploadFile(Object caller, String path, int id, String userId) {
        upload(caller, "upload/portrait", path, id, userId);
    }

    private static void upload(Object caller, String route, String path, int id, Object owner) {
        call(caller, null, false, id, base -> {
            File file = new File(path.startsWith("file:") ? path.substring(5).replaceFirst("^//", "") : path);
            HttpURLConnection c = open(base + route + "?owner=" + encode(owner) + "&name=" + encode(file.getName()));
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
                copy(in, out);
            }
            return text(c);
        });
    }

    /** Downloads a picture; the Bitmap is the answer. */
    public static void loadImage(Object caller, int id, String url, Object view, Object dialog, boolean show) {
        loadImage(caller, id, url, view, dialog, show, false);
    }

    /** Downloads a picture; the Bitmap is the answer and, when intoView, also set into the view. */
    public static void loadImage(Object caller, int id, String url, Object view, Object dialog, boolean show,
            boolean intoView) {
        call(new Object[] {dialog, caller}, dialog, show, id, base -> {
            HttpURLConnection c = open(url.contains("://") ? url : base + url);
            try (InputStream in = body(c)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("not a picture: " + url);
                }
                return bitmap;
            }
        }, bitmap -> {
            if (intoView && view instanceof ImageView) {
                ((ImageView) view).setImageBitmap((Bitmap) bitmap);
            }
        });
    }

    /** Downloads the update to AppConstants.isrBmsDir/isr_bms.apk; the File is the answer. */
    public static void downloadApk(Object caller, int id, String url, Object dialog) {
        call(caller, dialog, true, id, base -> {
            File file = new File(AppConstants.isrBmsDir, "isr_bms.apk");
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            HttpURLConnection c = open(url.contains("://") ? url : base + url);
            try (InputStream in = body(c); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file;
        });
    }

    /** The document page of protocol, about, deposit_protocol or recharge_protocol: its url. */
    public static void fetchProtocol(Object caller, int id, Object dialog, Object callback) {
        call(new Object[] {dialog, callback, caller}, dialog, true, id, form("doc", "name", "protocol"));
    }

    public static void fetchAbout(Object caller, int id, Object dialog, Object callback) {
        call(new Object[] {dialog, callback, caller}, dialog, true, id, form("doc", "name", "about"));
    }

    public static void fetchDepositProtocol(Object caller, int id, Object dialog, Object callback) {
        call(new Object[] {dialog, callback, caller}, dialog, true, id, form("doc", "name", "deposit_protocol"));
    }

    public static void fetchRechargeProtocol(Object caller, int id, Object dialog, Object callback) {
        call(new Object[] {dialog, callback, caller}, dialog, true, id, form("doc", "name", "recharge_protocol"));
    }

    // ---- map --------------------------------------------------------------------------------

    /** All schools (SchoolInfo list). */
    public static void fetchSchoolList(Object caller, int id, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("map/schools"));
    }

    /** Bike sites near a point, nearest first (BikeSite list). */
    public static void getNearbyBikeSiteInfo(Object caller, int id, double lat, double lon, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("map/sites", "lat", lat, "lon", lon));
    }

    /** The bike sites of a school (BikeSite list). */
    public static void requestBikeSites(Object caller, int id, String schoolId, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("map/school_sites", "school_id", schoolId));
    }

    /** Free Bluetooth bikes near a point (BleBike list). */
    public static void getNearbyBleBikes(Object caller, int id, double lat, double lon, Object dialog) {
        call(caller, dialog, true, id, form("map/ble_bikes", "lat", lat, "lon", lon));
    }

    /** The guide pages (FaqInfo list). */
    public static void fetchFaqList(Object caller, int id, Object dialog) {
        call(caller, dialog, true, id, form("faq"));
    }

    // ---- one's own lock -------------------------------------------------------------------

    /** The lock bound to a user: isBindBike and bike (BoundBikeInfo). */
    public static void queryBoundBike(Object caller, int id, String userId, Object dialog, boolean show) {
        call(caller, dialog, show, id, form("bike/bound", "user_id", userId));
    }

    /** bindInfo (model.BindInfo) travels as its fields user_id, ble_name, remember_token, bike_img. */
    public static void requestBind(Object caller, int id, Object bindInfo, Object dialog, Object callback) {
        call(new Object[] {dialog, callback, caller}, dialog, true, id, form("bike/bind", fields(bindInfo)));
    }

    public static void unbindBike(Object caller, int id, Object bindInfo, Object dialog) {
        call(caller, dialog, true, id, form("bike/unbind", fields(bindInfo)));
    }

    public static void lockBike(Object caller, int id, Object bindInfo, Object dialog) {
        call(caller, dialog, true, id, form("bike/lock", fields(bindInfo)));
    }

    public static void unlockBike(Object caller, int id, Object bindInfo, Object dialog) {
        call(caller, dialog, true, id, form("bike/unlock", fields(bindInfo)));
    }

    /** Clears the alarm (or abnormal state) of a lock; ble_name may be the alarm's serial. */
    public static void releaseAlarm(Object caller, int id, Object bindInfo, Object dialog) {
        call(caller, dialog, true, id, form("alarm/release", fields(bindInfo)));
    }

    /** The same from a dialog: callback answers, context is the activity under it. */
    public static void releaseAlarm(Object callback, Object context, int id, Object bindInfo, Object dialog) {
        call(new Object[] {callback, context}, dialog, true, id, form("alarm/release", fields(bindInfo)));
    }

    /** Acknowledges an alarm without clearing it. */
    public static void confirmAlert(Object caller, int id, Object bindInfo, Object dialog) {
        call(caller, dialog, true, id, form("alarm/confirm", fields(bindInfo)));
    }

    public static void confirmAlert(Object callback, Object context, int id, Object bindInfo, Object dialog) {
        call(new Object[] {callback, context}, dialog, true, id, form("alarm/confirm", fields(bindInfo)));
    }

    /** The alarms of a lock (by name or alarm serial): alarmlist, bikename, bikeimg. */
    public static void alarmRoute(Object caller, int id, String userId, String serial, Object dialog) {
        call(caller, dialog, true, id, form("alarm/route", "user_id", userId, "ble_name", serial));
    }

    public static void updateBikePicture(Object caller, String bleName, String imgUrl, int id, Object dialog) {
        call(caller, dialog, true, id, form("bike/picture", "ble_name", bleName, "bike_img", imgUrl));
    }

    // ---- rent and ride ----------------------------------------------------------------------

    /** What a scanned or typed bike code is: charge, type (3 Bluetooth, 4 password), serial. */
    public static void queryBikeInfo(Object caller, int id, String code, Object dialog) {
        call(caller, dialog, true, id, form("bike/info", "code", code));
    }

    /**
     * Rents a bike (RentInfo; pwd is the unlock key). ll is "lon,lat"; mac the scanned address.
     * reserved is false at every caller and its meaning is not known, so it is not sent.
     */
    public static void requestRent(Object caller, int id, String userId, String code, String ll, int rentType,
            String mac, boolean reserved, boolean show, Object dialog) {
        call(caller, dialog, show, id, form("rent/start", "user_id", userId, "code", code, "ll", ll,
                "rent_type", rentType, "mac", mac));
    }

    /** Reports that the Bluetooth lock opened (command = the lock's answer): the ride starts. */
    public static void confirmUnlock(Object caller, int id, String userId, String code, String ll, int rentType,
            String command, boolean reserved, boolean show, Object dialog) {
        call(caller, dialog, show, id, form("rent/confirm", "user_id", userId, "code", code, "ll", ll,
                "rent_type", rentType, "command", command));
    }

    /** The user's current ride (RentInfo); key is the bike name or the trade number. */
    public static void getRentInfo(Object caller, int id, String userId, String key, String ll, Object dialog) {
        call(caller, dialog, true, id, form("rent/info", "user_id", userId, "key", key, "ll", ll));
    }

    public static void getRentInfo(Object caller, int id, String tradeNo, Object dialog) {
        call(caller, dialog, true, id, form("rent/info", "key", tradeNo));
    }

    /** How often and how long a Bluetooth bike has been used (BleUse). */
    public static void getBleUseInfo(Object caller, int id, String bleName, Object dialog) {
        call(caller, dialog, true, id, form("bike/use", "ble_name", bleName));
    }

    /** Ends a ride at a bike site (PaymentInfo). */
    public static void returnBike(Object caller, int id, String userId, String bleName, String tradeNo, String ll,
            Object dialog) {
        call(caller, dialog, true, id, form("rent/return", "user_id", userId, "ble_name", bleName,
                "out_trade_no", tradeNo, "ll", ll));
    }

    /** Ends a ride anywhere, with the forced-return fee (PaymentInfo). */
    public static void forceReturnBike(Object caller, int id, String userId, String bleName, String tradeNo,
            String ll, Object dialog) {
        call(caller, dialog, true, id, form("rent/force_return", "user_id", userId, "ble_name", bleName,
                "out_trade_no", tradeNo, "ll", ll));
    }

    /** Reports a Bluetooth failure of a lock. */
    public static void uploadBikeException(Object caller, int id, String address, String device, Object report,
            Object dialog) {
        call(caller, dialog, true, id, form("bike/report", "address", address, "device", device,
                "report", report));
    }

    /** The user's unfinished trade: out_trade_no and pay_status, or nothing. */
    public static void queryRentStatus(Object caller, int id, String userId, Object dialog) {
        call(caller, dialog, true, id, form("trade/open", "user_id", userId));
    }

    /** One page of the user's trips, newest first (TripInfo list). */
    public static void fetchTrips(Object caller, int id, String userId, int page, int size, Object dialog,
            boolean show) {
        call(caller, dialog, show, id, form("trade/list", "user_id", userId, "page", page, "size", size));
    }

    /** The settlement of a trade (PaymentInfo). */
    public static void fetchPaymentInfo(Object caller, int id, String tradeNo, String userId, Object dialog) {
        call(caller, dialog, true, id, form("trade/payment", "out_trade_no", tradeNo, "user_id", userId));
    }

    public static void submitComment(Object caller, int id, String userId, String tradeNo, String comment,
            Object dialog) {
        call(caller, dialog, true, id, form("trade/comment", "user_id", userId, "out_trade_no", tradeNo,
                "comment", comment));
    }

    // ---- paying -------------------------------------------------------------------------------

    /** The amount left after a coupon (newpay); type 1 takes value off, 2 pays that fraction. */
    public static void requestCouponPay(Object caller, int id, String amount, String value, int type,
            Object dialog) {
        call(caller, dialog, true, id, form("pay/coupon_price", "amount", amount, "value", value, "type", type));
    }

    /** Settles a trade whose amount (after the coupon) is zero. */
    public static void finishPayment(Object caller, int id, String userId, String bleName, String tradeNo, String ll,
            String couponId, String couponAmount, Object dialog) {
        call(caller, dialog, true, id, form("pay/free", "user_id", userId, "ble_name", bleName,
                "out_trade_no", tradeNo, "ll", ll, "coupon_id", couponId, "coupon_amount", couponAmount));
    }

    /** Pays a trade from the balance. */
    public static void requestBalancePay(Object caller, int id, String tradeNo, String amount, String couponId,
            String couponAmount, Object dialog) {
        call(caller, dialog, true, id, form("pay/balance", "out_trade_no", tradeNo, "amount", amount,
                "coupon_id", couponId, "coupon_amount", couponAmount));
    }

    /** Reports the coupon used on a trade paid through WeChat or Alipay. */
    public static void reportCouponUse(Object caller, int id, int couponUserId, String tradeNo, float discount,
            Object dialog) {
        call(caller, dialog, true, id, form("pay/coupon_used", "coupon_id", couponUserId, "out_trade_no", tradeNo,
                "discount", discount));
    }

    /** Alipay order string (data) for a trade or order; kind 1 trip or deposit, 2 recharge. */
    public static void requestAlipayOrder(Object caller, int id, String tradeNo, String subject, String body,
            String amount, int kind, Object dialog) {
        call(caller, dialog, true, id, form("pay/alipay", "out_trade_no", tradeNo, "subject", subject,
                "body", body, "amount", amount, "kind", kind));
    }

    /** WeChat prepay (appid, partnerid, prepayid, package, noncestr, timestamp, sign). */
    public static void requestWeixinPrepay(Object caller, int id, String tradeNo, String subject, String amount,
            int kind, Object dialog) {
        call(caller, dialog, true, id, form("pay/weixin", "out_trade_no", tradeNo, "subject", subject,
                "amount", amount, "kind", kind));
    }

    /** A new order (out_trade_no); kind 1 deposit, 2 recharge. */
    public static void createDepositOrder(Object caller, int id, String userId, int source, int kind,
            Object dialog) {
        call(caller, dialog, true, id, form("pay/order", "user_id", userId, "source", source, "kind", kind));
    }

    // ---- wallet -------------------------------------------------------------------------------

    public static void refundDeposit(Object caller, int id, String userId, Object dialog) {
        call(caller, dialog, true, id, form("wallet/refund", "user_id", userId));
    }

    /** One page of bills, newest first (Bill list). */
    public static void requestBills(Object caller, int id, String userId, int page, Object dialog) {
        call(caller, dialog, true, id, form("wallet/bills", "user_id", userId, "page", page));
    }

    /** One page of each coupon state: canuse, beused, overdue (Coupon lists). */
    public static void requestCoupons(Object caller, int id, String userId, int page, Object dialog) {
        call(caller, dialog, true, id, form("wallet/coupons", "user_id", userId, "page", page));
    }

    /** One page of the coupons usable on an amount: canuse. */
    public static void requestUsableCoupons(Object caller, int id, String userId, int page, String amount,
            Object dialog) {
        call(caller, dialog, true, id, form("wallet/usable_coupons", "user_id", userId, "page", page,
                "amount", amount));
    }

    /** Turns an exchange code into a coupon of the user (the Coupon). */
    public static void exchangeCoupon(Object caller, int id, String userId, String code, Object dialog) {
        call(caller, dialog, true, id, form("wallet/exchange", "user_id", userId, "code", code));
    }

    // ---- plumbing -------------------------------------------------------------------------------

    private static void call(Object caller, Object dialog, boolean show, int id, Fetch fetch) {
        call(new Object[] {dialog, caller}, dialog, show, id, fetch, null);
    }

    private static void call(Object[] callbacks, Object dialog, boolean show, int id, Fetch fetch) {
        call(callbacks, dialog, show, id, fetch, null);
    }

    private static void call(Object[] callbacks, Object dialog, boolean show, int id, Fetch fetch,
            OnBody onBody) {
        ResultCallback callback = null;
        for (int i = callbacks.length - 1; i >= 0; i--) {
            if (callbacks[i] instanceof ResultCallback) {
                callback = (ResultCallback) callbacks[i];
            }
        }
        ResultCallback target = callback;
        Dialog progress = show && dialog instanceof Dialog ? (Dialog) dialog : null;
        Handler main = new Handler(Looper.getMainLooper());
        String base = baseUrl();
        onMain(main, () -> open(progress));
        WORKERS.execute(() -> {
            Object body = null;
            String error = null;
            try {
                body = fetch.run(base);
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            Object answer = body;
            String errorText = error;
            main.post(() -> {
                close(progress);
                if (answer != null && onBody != null) {
                    onBody.accept(answer);
                }
                if (target != null) {
                    target.onResult(answer, id, errorText);
                }
            });
        });
    }

    private static void onMain(Handler main, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    private static void open(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Integer n = OPEN_DIALOGS.get(dialog);
        OPEN_DIALOGS.put(dialog, n == null ? 1 : n + 1);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private static void close(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Integer n = OPEN_DIALOGS.remove(dialog);
        if (n != null && n > 1) {
            OPEN_DIALOGS.put(dialog, n - 1);
        } else if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static String baseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** A POST of the name/value pairs as a form; null values are left out. */
    private static Fetch form(String path, Object... pairs) {
        return base -> {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    query.append(query.length() == 0 ? "" : "&").append(encode(pairs[i])).append('=')
                            .append(encode(pairs[i + 1]));
                }
            }
            HttpURLConnection c = open(base + path);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            return text(c);
        };
    }

    /** A bean's fields as name/value pairs. */
    private static Object[] fields(Object bean) {
        JSONObject json = (JSONObject) JSON.toJSON(bean);
        Object[] pairs = new Object[json.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> e : json.entrySet()) {
            pairs[i++] = e.getKey();
            pairs[i++] = e.getValue();
        }
        return pairs;
    }

    private static String encode(Object value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }

    private static InputStream body(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code + " " + c.getURL());
        }
        return c.getInputStream();
    }

    private static String text(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = body(c)) {
            copy(in, out);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
