package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Routes of the backend stand-in for a rider's own bike lock: bind (lock number + check code),
 * unbind, lock, unlock, alarms (release, confirm, route) and the bike picture. These carry the
 * rider's remember_token, which must be the current session's. vlock_status: 0 open, 1 locked,
 * 3 abnormal, 5 alarm.
 */
final class LockApi {

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("bike/bound", r -> {
            JSONObject user = s.user(r.need("user_id"));
            JSONObject lock = lockOf(s, user);
            return lock == null ? Backend.obj("isBindBike", false) : Backend.obj("isBindBike", true, "bike", dto(s, lock));
        });
        backend.on("bike/bind", r -> {
            JSONObject user = owner(s, r);
            String number = r.need("ble_name");
            JSONObject lock = null;
            for (Object o : s.locks) {
                JSONObject l = (JSONObject) o;
                lock = (l.getString("ble_name") + l.getString("check")).equalsIgnoreCase(number) ? l : lock;
            }
            if (lock == null) {
                throw new Backend.Fail("Wrong lock number or check code");
            }
            if (lock.containsKey("user_id") || lockOf(s, user) != null) {
                throw new Backend.Fail(lock.containsKey("user_id") ? "This lock is bound to an account already"
                        : "You have a bound lock already");
            }
            lock.put("user_id", user.getString("id"));
            lock.put("bike_img", r.get("bike_img"));
            user.put("isBindBike", true);
            user.put("ble_name", number.toUpperCase());
            return Backend.obj("ble_name", lock.getString("ble_name"), "ble_serial", lock.getString("ble_serial"),
                    "battery", lock.getIntValue("battery"));
        });
        backend.on("bike/unbind", r -> {
            JSONObject user = owner(s, r);
            mine(s, user, r).remove("user_id");
            user.put("isBindBike", false);
            user.remove("ble_name");
            return Backend.obj();
        });
        backend.on("bike/lock", r -> setLocked(mine(s, owner(s, r), r), true));
        backend.on("bike/unlock", r -> setLocked(mine(s, owner(s, r), r), false));
        backend.on("alarm/release", r -> {
            JSONObject lock = mine(s, owner(s, r), r);
            lock.put("vlock_status", 1);
            return dto(s, lock);
        });
        backend.on("alarm/confirm", r -> {
            JSONArray alarms = mine(s, owner(s, r), r).getJSONArray("alarms");
            if (alarms.isEmpty()) {
                throw new Backend.Fail("This lock has no alarm");
            }
            alarms.getJSONObject(alarms.size() - 1).put("confirmed", true);
            return Backend.obj("alarms", alarms.size());
        });
        backend.on("alarm/route", r -> {
            JSONObject lock = mine(s, s.user(r.need("user_id")), r);
            if (lock.getJSONArray("alarms").isEmpty()) {
                throw new Backend.Fail("This lock has no alarm");
            }
            return Backend.obj("alarmlist", lock.getJSONArray("alarms"), "bikename", lock.getString("ble_name"),
                    "bikeimg", lock.getString("bike_img"));
        });
        backend.on("bike/picture", r -> {
            JSONObject lock = lock(s, r.need("ble_name"));
            lock.put("bike_img", r.need("bike_img"));
            return dto(s, lock);
        });
    }

    /** A lock by its name, name and check code, or Bluetooth serial. */
    static JSONObject lock(State s, String name) {
        for (Object o : s.locks) {
            JSONObject lock = (JSONObject) o;
            if (name.equalsIgnoreCase(lock.getString("ble_name")) || name.equalsIgnoreCase(lock.getString("ble_serial"))
                    || name.equalsIgnoreCase(lock.getString("ble_name") + lock.getString("check"))) {
                return lock;
            }
        }
        throw new Backend.Fail("No lock " + name);
    }

    private static JSONObject lockOf(State s, JSONObject user) {
        for (Object o : s.locks) {
            if (user.getString("id").equals(((JSONObject) o).getString("user_id"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The user of the request, whose remember_token must be the session's. */
    private static JSONObject owner(State s, Backend.Req r) {
        JSONObject user = s.user(r.need("user_id"));
        String token = r.get("remember_token");
        if (token == null || token.isEmpty() || !token.equals(user.getString("remember_token"))) {
            throw new Backend.Fail("Your login has expired, please log in again", 401);
        }
        return user;
    }

    /** The lock the request names, which must be bound to the user. */
    private static JSONObject mine(State s, JSONObject user, Backend.Req r) {
        JSONObject lock = lock(s, r.need("ble_name"));
        if (!user.getString("id").equals(lock.getString("user_id"))) {
            throw new Backend.Fail("This lock is not bound to you");
        }
        return lock;
    }

    private static JSONObject setLocked(JSONObject lock, boolean locked) {
        if (lock.getIntValue("vlock_status") > 2) {
            throw new Backend.Fail("Release the alarm first");
        }
        lock.put("vlock_status", locked ? 1 : 0);
        return Backend.obj("vlock_status", lock.getIntValue("vlock_status"));
    }

    /** A lock as the app's BoundBikeInfo reads it; insite_status 2 when it stands in a site. */
    private static JSONObject dto(State s, JSONObject lock) {
        JSONObject site = s.siteAt(State.point(lock.getString("gps_point")));
        int vlock = lock.getIntValue("vlock_status");
        return Backend.obj("id", lock.getIntValue("id"), "ble_name", lock.getString("ble_name"),
                "ble_serial", lock.getString("ble_serial"), "ble_type", 3, "vlock_status", vlock,
                "lock_status", vlock == 0 ? 0 : 1, "bike_status", vlock > 2 ? 2 : 1, "battery", lock.getIntValue("battery"),
                "user_id", lock.getIntValue("user_id"), "insite_status", site == null ? 1 : 2,
                "bikesite_id", site == null ? 0 : site.getIntValue("id"), "bikesite_name", site == null ? "" : site.getString("name"),
                "bike_img", lock.getString("bike_img"), "gps_point", lock.getString("gps_point"));
    }
}
