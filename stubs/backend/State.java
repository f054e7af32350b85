package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The backend stand-in's data: seed.json (schools, sites, bikes, locks, coupon packages and
 * codes, prices, FAQ, version, pages) plus what requests add (users, SMS codes, sessions, trades,
 * orders, bills, coupons, feedback, uploads, alarms), and the rules the areas share. Entities are
 * JSON objects keyed as the app's models, so a reply is mostly a copy of one. All access holds the
 * lock of this object (the server takes it around each request).
 */
public final class State {
    private static final String SEED = read();
    private static final String TIME = "yyyy/MM/dd HH:mm:ss";

    JSONObject seed;
    JSONArray schools;
    JSONArray sites;
    JSONArray bikes;
    JSONArray locks;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** phone -> {code, until}: the last SMS code sent. */
    final Map<String, JSONObject> codes = new HashMap<>();
    /** Rides by out_trade_no, in order of creation. */
    final Map<String, JSONObject> trades = new LinkedHashMap<>();
    /** Deposit and recharge orders by out_trade_no. */
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final List<JSONObject> bills = new ArrayList<>();
    /** Coupons given to users (Coupon fields plus user_id, min). */
    final List<JSONObject> coupons = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Random random = new Random();
    private int sequence;
    private long clockOffset;

    State() {
        reset();
    }

    private static String read() {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/seed.json is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Back to the seed alone: no users, trades, orders, bills, uploads; the clock at real time. */
    public synchronized void reset() {
        seed = JSON.parseObject(SEED);
        schools = seed.getJSONArray("schools");
        sites = seed.getJSONArray("sites");
        bikes = seed.getJSONArray("bikes");
        locks = seed.getJSONArray("locks");
        for (Object o : bikes) {
            JSONObject bike = (JSONObject) o;
            bike.put("status", "free");
            if (!bike.containsKey("gps_point")) {
                bike.put("gps_point", byId(sites, bike.getIntValue("site_id")).getString("gps_point"));
            }
        }
        for (Object o : locks) {
            ((JSONObject) o).put("vlock_status", 1);
            ((JSONObject) o).put("alarms", new JSONArray());
        }
        users.clear();
        codes.clear();
        trades.clear();
        orders.clear();
        bills.clear();
        coupons.clear();
        feedback.clear();
        reports.clear();
        files.clear();
        sequence = 0;
        clockOffset = 0;
    }

    /** Moves the backend's clock on, as if the time had passed (ride times, coupon expiry). */
    public synchronized void advanceMinutes(double minutes) {
        clockOffset += (long) (minutes * 60000);
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String time(long millis) {
        return new SimpleDateFormat(TIME, Locale.US).format(new Date(millis));
    }

    String nowText() {
        return time(now());
    }

    int next() {
        return ++sequence;
    }

    /** A trade or order number: prefix, time and a sequence. */
    String tradeNo(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(now())) + next();
    }

    // ---- users -----------------------------------------------------------------------------------

    /** A new user with this phone, not yet authenticated, no deposit, the new-user coupons. */
    public synchronized JSONObject addUser(String phone) {
        String id = String.valueOf(users.size() + 1);
        JSONObject user = Backend.obj("id", id, "phone", phone, "name", "", "nickname",
                "Rider" + phone.substring(phone.length() - 4), "certification", 1, "deposit", "0",
                "refound_status", 0, "recharge_count", "0.00", "remember_token", "", "isBindBike", false,
                "credits", "0", "headimg", "", "img", "", "user_type", 0, "user_type_name", "", "school_id", 0,
                "school_name", "", "id_no", "", "payed", 0, "weixacc", "", "email", "");
        users.put(id, user);
        for (Object pkg : seed.getJSONArray("new_user_packages")) {
            giveCoupon(user, (Integer) pkg);
        }
        return user;
    }

    /** The version the backend offers (check and download); upgrade 1 silent, 2 optional, 3 forced. */
    public synchronized void offerVersion(int versionCode, String versionName, int upgrade) {
        seed.put("version", Backend.obj("versionCode", versionCode, "versionName", versionName, "upgrade", upgrade));
    }

    /** Starts a session: a new remember_token. */
    public synchronized String login(JSONObject user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(now());
        user.put("remember_token", token);
        return token;
    }

    JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(phone)) {
                return user;
            }
        }
        return null;
    }

    /** The user of an id; an unknown id means the session is gone. */
    JSONObject user(String id) {
        JSONObject user = id == null ? null : users.get(id);
        if (user == null) {
            throw new Backend.Fail("Please log in again", 401);
        }
        return user;
    }

    /** The user as the app's User model reads it (userDto), with the count of usable coupons. */
    JSONObject dto(JSONObject user) {
        JSONObject dto = (JSONObject) user.clone();
        int usable = 0;
        for (JSONObject c : coupons) {
            usable += c.getString("user_id").equals(user.getString("id")) && couponState(c).equals("canuse") ? 1 : 0;
        }
        dto.put("coupons", usable);
        return dto;
    }

    double balance(JSONObject user) {
        return user.getDoubleValue("recharge_count");
    }

    void setBalance(JSONObject user, double balance) {
        user.put("recharge_count", money(balance));
    }

    /** A payment the user made or got back, for the bill list. */
    void bill(JSONObject user, String type, String payMethod, String docno, double amount) {
        bills.add(Backend.obj("user_id", user.getString("id"), "typeName", seed.getJSONObject("bill_types")
                .getString(type), "payMethod", payMethod, "docno", docno, "payment", money(amount), "payTime", nowText()));
    }

    // ---- coupons ---------------------------------------------------------------------------------

    /** A coupon of a seed package, given to the user from now on. */
    public synchronized JSONObject giveCoupon(JSONObject user, int packageId) {
        JSONObject pkg = byId(seed.getJSONArray("coupon_packages"), packageId);
        long start = now();
        JSONObject coupon = Backend.obj("couponUserid", next(), "user_id", user.getString("id"),
                "type", pkg.getIntValue("type"), "value", pkg.getFloatValue("value"), "display", pkg.getString("display"),
                "couponpkgname", pkg.getString("name"), "min", pkg.getDoubleValue("min"), "startTime", time(start),
                "endTime", time(start + pkg.getLongValue("days") * 86400000L));
        coupons.add(coupon);
        return coupon;
    }

    /** canuse, beused or overdue. */
    String couponState(JSONObject coupon) {
        if (coupon.getString("usedTime") != null) {
            return "beused";
        }
        return coupon.getString("endTime").compareTo(nowText()) < 0 ? "overdue" : "canuse";
    }

    /** The amount left after a coupon: type 1 takes its value off, type 2 pays that fraction of it (0.8 pays 80%). */
    static double afterCoupon(double amount, int type, double value) {
        if (type == 1) {
            return Math.max(0, amount - value);
        }
        if (type == 2 && value > 0 && value <= 1) {
            return round(amount * value);
        }
        throw new Backend.Fail("Unknown coupon type");
    }

    /** A usable coupon of the user by its couponUserid, or null for a blank id. */
    JSONObject usableCoupon(JSONObject user, String couponId) {
        if (couponId == null || couponId.isEmpty() || couponId.equals("0")) {
            return null;
        }
        for (JSONObject c : coupons) {
            if (c.getString("couponUserid").equals(couponId) && c.getString("user_id").equals(user.getString("id"))) {
                if (!couponState(c).equals("canuse")) {
                    throw new Backend.Fail("This coupon can no longer be used");
                }
                return c;
            }
        }
        throw new Backend.Fail("No such coupon");
    }

    // ---- places ----------------------------------------------------------------------------------

    static JSONObject byId(JSONArray list, int id) {
        for (Object o : list) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return (JSONObject) o;
            }
        }
        throw new Backend.Fail("Unknown id " + id);
    }

    /** {lat, lon} of a "lon,lat" text, or null when it is not one. */
    static double[] point(String lonLat) {
        String[] parts = lonLat == null ? new String[0] : lonLat.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[1]), Double.parseDouble(parts[0])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    static double metres(double[] from, String lonLat) {
        double[] to = point(lonLat);
        return metres(from[0], from[1], to[0], to[1]);
    }

    /** The site nearest to a point within the return radius, or null. */
    JSONObject siteAt(double[] at) {
        JSONObject best = null;
        double bestMetres = seed.getDoubleValue("return_radius_m");
        for (Object o : sites) {
            double d = metres(at, ((JSONObject) o).getString("gps_point"));
            if (d <= bestMetres) {
                best = (JSONObject) o;
                bestMetres = d;
            }
        }
        return best;
    }

    /** A site as the app's BikeSite reads it, with its bike counts and distance from a point. */
    JSONObject siteDto(JSONObject site, double[] from) {
        int all = 0;
        int free = 0;
        for (Object o : bikes) {
            JSONObject bike = (JSONObject) o;
            if (bike.getIntValue("site_id") == site.getIntValue("id")) {
                all++;
                free += bike.getString("status").equals("free") ? 1 : 0;
            }
        }
        JSONObject dto = (JSONObject) site.clone();
        dto.put("bike_count", all);
        dto.put("available_count", free);
        if (from != null) {
            dto.put("distance", Math.round(metres(from, site.getString("gps_point"))));
        }
        return dto;
    }

    /** The sites within the map radius of a point, nearest first. */
    JSONArray sitesNear(double[] at) {
        JSONArray near = new JSONArray();
        for (Object o : sites) {
            JSONObject site = (JSONObject) o;
            if (metres(at, site.getString("gps_point")) <= seed.getDoubleValue("near_m")) {
                near.add(siteDto(site, at));
            }
        }
        near.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("distance"), ((JSONObject) b).getLongValue("distance")));
        return near;
    }

    // ---- money and alarms ----------------------------------------------------------------------------

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /** The fee of a ride of this many minutes: free minutes, then a fee per started unit. */
    double fee(double minutes) {
        JSONObject price = seed.getJSONObject("price");
        if (minutes <= price.getDoubleValue("free_minutes")) {
            return 0;
        }
        return round(Math.ceil(minutes / price.getDoubleValue("unit_minutes")) * price.getDoubleValue("unit_fee"));
    }

    /**
     * An alarm of a bound lock (its ble_name or serial) at a point, as the lock reports it: type 1
     * "abnormal" (it left its place) or 2 "alarm" (moved while locked). The lock changes state,
     * the alarm joins its route, and the answer is the push message the rider gets (the XG push
     * custom content MsgPushReceiver reads: type, site, date, serial_id).
     */
    public synchronized JSONObject raiseAlarm(String lockName, int type, double lat, double lon) {
        JSONObject lock = LockApi.lock(this, lockName);
        if (type != 1 && type != 2) {
            throw new IllegalArgumentException("alarm type " + type);
        }
        JSONObject site = siteAt(new double[] {lat, lon});
        String gps = lon + "," + lat;
        JSONObject alarm = Backend.obj("alarmtime", nowText(), "sitename", site == null ? gps : site.getString("name"),
                "gps_point", gps, "lat", lat, "lon", lon);
        lock.getJSONArray("alarms").add(alarm);
        lock.put("vlock_status", type == 1 ? 3 : 5);
        lock.put("gps_point", gps);
        return Backend.obj("type", String.valueOf(type), "site", alarm.getString("sitename"),
                "date", alarm.getString("alarmtime"), "serial_id", lock.getString("ble_name"));
    }

    /** A seed lock by its name, name and check code, or serial, as it stands now. */
    public synchronized JSONObject lock(String name) {
        return LockApi.lock(this, name);
    }

    /**
     * Completes the pending WeChat or Alipay payment of a trade or order, as the payment
     * provider's notice to the backend would (the pay SDK stand-ins or a test call it).
     */
    public synchronized void settle(String outTradeNo) {
        PayApi.settle(this, outTradeNo);
    }

    /** The trades and orders whose WeChat or Alipay payment waits for the provider's notice. */
    public synchronized List<String> pendingPayments() {
        List<String> waiting = new ArrayList<>();
        for (Map<String, JSONObject> targets : List.of(trades, orders)) {
            for (JSONObject target : targets.values()) {
                if (target.containsKey("pending")) {
                    waiting.add(target.getString("out_trade_no"));
                }
            }
        }
        return waiting;
    }
}
