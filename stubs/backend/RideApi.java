package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rent and ride routes of the backend stand-in: bike info, rent (password lock at once, Bluetooth
 * lock reserved until the unlock is confirmed), the current ride, return at a site or forced,
 * failure reports, and the trades (open trade, trip list, settlement, comment). pay_status of a
 * trade: 0 reserved, 1 riding, 2 returned and unpaid, 3 paid.
 */
final class RideApi {

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("bike/info", r -> {
            JSONObject bike = bike(s, r.need("code"));
            if (!bike.getString("status").equals("free")) {
                throw new Backend.Fail("This bike is in use");
            }
            JSONObject price = s.seed.getJSONObject("price");
            return Backend.obj("type", bike.getIntValue("type"), "serial", bike.getString("serial"),
                    "ble_name", bike.getString("ble_name"), "charge", State.money(price.getDoubleValue("unit_fee"))
                            + " yuan / " + price.getIntValue("unit_minutes") + " min");
        });
        backend.on("rent/start", r -> {
            JSONObject user = s.user(r.need("user_id"));
            checkMayRent(s, user);
            JSONObject bike = bike(s, r.need("code"));
            if (!bike.getString("status").equals("free")) {
                throw new Backend.Fail("This bike is in use");
            }
            double[] at = State.point(r.get("ll"));
            at = at == null ? State.point(bike.getString("gps_point")) : at;
            JSONObject site = s.siteAt(State.point(bike.getString("gps_point")));
            JSONObject trade = Backend.obj("out_trade_no", s.tradeNo("T"), "user_id", user.getString("id"),
                    "ble_name", bike.getString("ble_name"), "ble_type", bike.getIntValue("type"),
                    "ble_serial", bike.getString("serial"), "pwd", bike.getString("pwd"), "mac", r.get("mac"),
                    "start_site_name", site == null ? "" : site.getString("name"), "school_name", site == null ? ""
                            : State.byId(s.schools, site.getIntValue("school_id")).getString("name"),
                    "lat", at[0], "lon", at[1], "pay_status", 0, "subject", "Bike rental", "body", "Campus bike ride");
            s.trades.put(trade.getString("out_trade_no"), trade);
            bike.put("status", "reserved");
            if (bike.getIntValue("type") == 4) {
                start(s, trade);
            }
            return rentInfo(s, trade, at);
        });
        // The Bluetooth lock opened: the reserved ride starts (again answers a started one).
        backend.on("rent/confirm", r -> {
            JSONObject user = s.user(r.need("user_id"));
            JSONObject bike = bike(s, r.need("code"));
            JSONObject trade = find(s, user, bike.getString("ble_name"), 0, 1);
            if (trade == null) {
                throw new Backend.Fail("No ride waits for this bike to open");
            }
            trade.put("command", r.get("command"));
            if (trade.getIntValue("pay_status") == 0) {
                start(s, trade);
            }
            return rentInfo(s, trade, State.point(r.get("ll")));
        });
        backend.on("rent/info", r -> {
            String key = r.get("key");
            JSONObject trade = key == null ? null : s.trades.get(key);
            if (trade == null && r.get("user_id") != null) {
                trade = find(s, s.user(r.get("user_id")), key, 1, 1);
            }
            if (trade == null || trade.getIntValue("pay_status") != 1) {
                throw new Backend.Fail("You have no ride in progress");
            }
            // The site the rider stands in now, where the bike may be returned.
            double[] at = State.point(r.get("ll"));
            JSONObject site = at == null ? null : s.siteAt(at);
            JSONObject info = rentInfo(s, trade, at);
            info.put("end_site_name", site == null ? "" : site.getString("name"));
            return info;
        });
        backend.on("bike/use", r -> {
            String name = r.need("ble_name");
            int count = 0;
            double minutes = 0;
            for (JSONObject trade : s.trades.values()) {
                if (trade.getString("ble_name").equals(name) && trade.getIntValue("pay_status") > 0) {
                    count++;
                    long end = trade.containsKey("end_ms") ? trade.getLongValue("end_ms") : s.now();
                    minutes += (end - trade.getLongValue("start_ms")) / 60000.0;
                }
            }
            return Backend.obj("count", String.valueOf(count), "usedtime", Math.round(minutes) + " min");
        });
        backend.on("rent/return", r -> {
            double[] at = State.point(r.get("ll"));
            JSONObject site = at == null ? null : s.siteAt(at);
            JSONObject trade = rideToEnd(s, r);
            if (trade.getIntValue("pay_status") == 1 && site == null) {
                throw new Backend.Fail("Please return the bike inside a bike site, or force the return");
            }
            return end(s, trade, at, site, 0);
        });
        backend.on("rent/force_return", r -> {
            double[] at = State.point(r.get("ll"));
            double fee = s.seed.getJSONObject("price").getDoubleValue("force_fee");
            return end(s, rideToEnd(s, r), at, at == null ? null : s.siteAt(at), fee);
        });
        backend.on("bike/report", r -> {
            JSONObject report = Backend.obj("id", s.next(), "address", r.get("address"), "device", r.get("device"),
                    "report", r.get("report"), "time", s.nowText());
            s.reports.add(report);
            return Backend.obj("id", report.getIntValue("id"));
        });
        // The unfinished trade (riding or unpaid); no key at all when there is none.
        backend.on("trade/open", r -> {
            JSONObject trade = find(s, s.user(r.need("user_id")), null, 1, 2);
            return trade == null ? Backend.obj()
                    : Backend.obj("out_trade_no", trade.getString("out_trade_no"), "pay_status", trade.getIntValue("pay_status"));
        });
        backend.on("trade/list", r -> {
            String userId = s.user(r.need("user_id")).getString("id");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject trade : s.trades.values()) {
                if (trade.getString("user_id").equals(userId) && trade.getIntValue("pay_status") > 0) {
                    mine.add(trade);
                }
            }
            Collections.reverse(mine);
            JSONArray page = new JSONArray();
            int size = Math.max(1, r.number("size", 10));
            int from = (Math.max(1, r.number("page", 1)) - 1) * size;
            for (JSONObject trade : mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))) {
                boolean ended = trade.getIntValue("pay_status") > 1;
                page.add(Backend.obj("out_trade_no", trade.getString("out_trade_no"),
                        "start_time", trade.getString("start_time"), "start_site_name", trade.getString("start_site_name"),
                        "end_site_name", trade.getString("end_site_name"), "pay_status", trade.getIntValue("pay_status"),
                        "remarkstatus", ended && !trade.getString("remark").isEmpty() ? 1 : 0,
                        "should_pay", ended ? trade.getString("shouldpay") : "0.00",
                        "payment", trade.getIntValue("pay_status") == 3 ? trade.getString("payment") : "0.00"));
            }
            return page;
        });
        backend.on("trade/payment", r -> paymentInfo(s, trade(s, r.need("out_trade_no"), r.get("user_id"))));
        backend.on("trade/comment", r -> {
            JSONObject trade = trade(s, r.need("out_trade_no"), r.need("user_id"));
            if (trade.getIntValue("pay_status") != 3) {
                throw new Backend.Fail("Only a paid trip can be commented");
            }
            trade.put("remark", r.need("comment"));
            return Backend.obj("out_trade_no", trade.getString("out_trade_no"));
        });
    }

    /** A bike by its code or name. */
    static JSONObject bike(State s, String code) {
        for (Object o : s.bikes) {
            JSONObject bike = (JSONObject) o;
            if (bike.getString("code").equalsIgnoreCase(code) || bike.getString("ble_name").equalsIgnoreCase(code)) {
                return bike;
            }
        }
        throw new Backend.Fail("No bike has the code " + code);
    }

    /** A trade by number, checked against the user when one is given. */
    static JSONObject trade(State s, String tradeNo, String userId) {
        JSONObject trade = s.trades.get(tradeNo);
        if (trade == null || userId != null && !trade.getString("user_id").equals(userId)) {
            throw new Backend.Fail("No such trade");
        }
        return trade;
    }

    /** The user's latest trade on a bike (any bike when null) whose pay_status is in [from, to]. */
    static JSONObject find(State s, JSONObject user, String bikeName, int from, int to) {
        JSONObject found = null;
        for (JSONObject trade : s.trades.values()) {
            int status = trade.getIntValue("pay_status");
            if (trade.getString("user_id").equals(user.getString("id")) && status >= from && status <= to
                    && (bikeName == null || bikeName.isEmpty() || bikeName.equalsIgnoreCase(trade.getString("ble_name")))) {
                found = trade;
            }
        }
        return found;
    }

    private static void checkMayRent(State s, JSONObject user) {
        if (user.getIntValue("certification") != 3) {
            throw new Backend.Fail("Please complete the real-name authentication first");
        }
        if (Double.parseDouble(user.getString("deposit")) <= 0) {
            throw new Backend.Fail("Please pay the deposit first");
        }
        JSONObject reserved = find(s, user, null, 0, 0);
        if (reserved != null) {
            // A Bluetooth unlock that never came: the reservation lapses.
            s.trades.remove(reserved.getString("out_trade_no"));
            bike(s, reserved.getString("ble_name")).put("status", "free");
        }
        if (find(s, user, null, 1, 2) != null) {
            throw new Backend.Fail("You have an unfinished trip");
        }
    }

    private static void start(State s, JSONObject trade) {
        trade.put("pay_status", 1);
        trade.put("start_ms", s.now());
        trade.put("start_time", s.nowText());
        bike(s, trade.getString("ble_name")).put("status", "rented");
    }

    /** The ride a return names: by trade number, else the user's ride on that bike. */
    private static JSONObject rideToEnd(State s, Backend.Req r) {
        JSONObject user = s.user(r.need("user_id"));
        String tradeNo = r.get("out_trade_no");
        JSONObject trade = tradeNo == null ? null : s.trades.get(tradeNo);
        trade = trade != null ? trade : find(s, user, r.get("ble_name"), 1, 1);
        if (trade == null || trade.getIntValue("pay_status") < 1 || !trade.getString("user_id").equals(user.getString("id"))) {
            throw new Backend.Fail("You have no ride in progress");
        }
        return trade;
    }

    /** Ends a ride (an ended one is answered again): times, fee from the minutes, bike parked. */
    private static JSONObject end(State s, JSONObject trade, double[] at, JSONObject site, double extraFee) {
        if (trade.getIntValue("pay_status") == 1) {
            long end = s.now();
            double minutes = State.round((end - trade.getLongValue("start_ms")) / 60000.0);
            double fee = State.round(s.fee(minutes) + extraFee);
            trade.put("end_ms", end);
            trade.put("end_time", s.nowText());
            trade.put("rental_time", minutes);
            trade.put("end_site_name", site == null ? "" : site.getString("name"));
            trade.put("allpay", State.money(fee));
            trade.put("shouldpay", State.money(fee));
            trade.put("remark", "");
            trade.put("pay_status", 2);
            JSONObject bike = bike(s, trade.getString("ble_name"));
            bike.put("status", "free");
            bike.put("site_id", site == null ? 0 : site.getIntValue("id"));
            if (at != null) {
                trade.put("lat_end", at[0]);
                trade.put("lon_end", at[1]);
                bike.put("gps_point", at[1] + "," + at[0]);
            }
        }
        return paymentInfo(s, trade);
    }

    /** A ride as the app's RentInfo reads it, with the bike sites around the rider. */
    private static JSONObject rentInfo(State s, JSONObject trade, double[] at) {
        JSONObject info = Backend.obj("out_trade_no", trade.getString("out_trade_no"), "ble_name", trade.getString("ble_name"),
                "ble_serial", trade.getString("ble_serial"), "ble_type", trade.getIntValue("ble_type"),
                "pwd", trade.getString("pwd"), "start_site_name", trade.getString("start_site_name"),
                "start_time", trade.containsKey("start_time") ? trade.getString("start_time") : "",
                "end_site_name", "", "lat", trade.getDoubleValue("lat"), "lon", trade.getDoubleValue("lon"));
        double[] from = at != null ? at : new double[] {trade.getDoubleValue("lat"), trade.getDoubleValue("lon")};
        info.put("lat_end", from[0]);
        info.put("lon_end", from[1]);
        info.put("bikesiteList", s.sitesNear(from));
        return info;
    }

    /**
     * A trade as the app's PaymentInfo reads it, with the user's balance and, while unpaid, the
     * usable coupon that takes the most off (the used one once paid); allpay is what is left to
     * pay after that coupon (what was paid, once paid), shouldpay the fee.
     */
    static JSONObject paymentInfo(State s, JSONObject trade) {
        if (trade.getIntValue("pay_status") < 2) {
            throw new Backend.Fail("The bike has not been returned yet");
        }
        JSONObject user = s.user(trade.getString("user_id"));
        JSONObject info = new JSONObject(true);
        for (String key : new String[] {"ble_name", "start_time", "end_time", "start_site_name", "end_site_name",
                "rental_time", "out_trade_no", "subject", "body", "allpay", "shouldpay", "remark", "pay_method",
                "school_name", "pay_time", "discountamount", "coupon"}) {
            info.put(key, trade.get(key));
        }
        info.put("recharge_count", user.getString("recharge_count"));
        if (trade.getIntValue("pay_status") == 2) {
            double due = trade.getDoubleValue("shouldpay");
            double best = due;
            for (JSONObject c : s.coupons) {
                if (c.getString("user_id").equals(user.getString("id")) && s.couponState(c).equals("canuse")
                        && c.getDoubleValue("min") <= due) {
                    double left = State.afterCoupon(due, c.getIntValue("type"), c.getDoubleValue("value"));
                    if (left < best) {
                        best = left;
                        info.put("coupon", c);
                    }
                }
            }
            info.put("allpay", State.money(best));
        } else if (trade.getIntValue("pay_status") == 3) {
            info.put("allpay", trade.getString("payment"));
        }
        return info;
    }
}
