package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wallet and paying routes of the backend stand-in: coupon prices, paying a trip (free, from the
 * balance, or through WeChat / Alipay, which stay pending until {@link State#settle}), deposit and
 * recharge orders, the deposit refund, bills and coupons (the usable ones paged, the used and expired
 * whole; exchange codes).
 */
final class PayApi {
    private static final int PAGE = 10;

    static void register(Backend backend) {
        State s = backend.state;
        // A voucher above the fare gives a price below zero, which the app reads as nothing to pay.
        backend.on("pay/coupon_price", r -> Backend.obj("newpay", State.money(r.number("type", 0) == 1
                ? r.amount("amount") - r.amount("value")
                : State.afterCoupon(r.amount("amount"), r.number("type", 0), r.amount("value")))));
        backend.on("pay/free", r -> {
            JSONObject trade = unpaid(s, r.need("out_trade_no"), r.need("user_id"));
            JSONObject coupon = s.usableCoupon(s.user(trade.getString("user_id")), r.get("coupon_id"));
            if (due(trade, coupon) > 0) {
                throw new Backend.Fail("This trip is not free, please pay it");
            }
            paid(s, trade, coupon == null ? "Free" : "Coupon", 0, coupon);
            return Backend.obj("out_trade_no", trade.getString("out_trade_no"), "pay_status", 3);
        });
        backend.on("pay/balance", r -> {
            JSONObject trade = unpaid(s, r.need("out_trade_no"), null);
            JSONObject user = s.user(trade.getString("user_id"));
            JSONObject coupon = s.usableCoupon(user, r.get("coupon_id"));
            double due = due(trade, coupon);
            if (s.balance(user) < due) {
                throw new Backend.Fail("Your balance is not enough, please recharge");
            }
            s.setBalance(user, State.round(s.balance(user) - due));
            paid(s, trade, "Balance", due, coupon);
            s.bill(user, "rent", "Balance", trade.getString("out_trade_no"), due);
            return Backend.obj("recharge_count", user.getString("recharge_count"));
        });
        // After a WeChat or Alipay payment the app reports the coupon it used.
        backend.on("pay/coupon_used", r -> {
            JSONObject trade = RideApi.trade(s, r.need("out_trade_no"), null);
            JSONObject coupon = s.usableCoupon(s.user(trade.getString("user_id")), r.need("coupon_id"));
            coupon.put("usedTime", s.nowText());
            coupon.put("out_trade_no", trade.getString("out_trade_no"));
            trade.put("coupon", coupon);
            trade.put("discountamount", State.money(r.amount("discount")));
            return Backend.obj("couponUserid", coupon.getIntValue("couponUserid"));
        });
        backend.on("pay/order", r -> {
            JSONObject user = s.user(r.need("user_id"));
            int kind = r.number("kind", 0);
            if (kind != 1 && kind != 2) {
                throw new Backend.Fail("Unknown order kind");
            }
            if (kind == 1 && Double.parseDouble(user.getString("deposit")) > 0) {
                throw new Backend.Fail("The deposit is paid already");
            }
            JSONObject order = Backend.obj("out_trade_no", s.tradeNo(kind == 1 ? "D" : "R"), "user_id", user.getString("id"),
                    "kind", kind, "source", r.get("source"), "status", "new");
            s.orders.put(order.getString("out_trade_no"), order);
            return Backend.obj("out_trade_no", order.getString("out_trade_no"));
        });
        backend.on("pay/alipay", r -> {
            JSONObject payment = pending(s, r, "Alipay");
            Map<String, String> fields = new TreeMap<>();
            fields.put("app_id", s.seed.getJSONObject("alipay").getString("app_id"));
            fields.put("out_trade_no", payment.getString("out_trade_no"));
            fields.put("total_amount", payment.getString("amount"));
            fields.put("subject", r.get("subject"));
            fields.put("body", r.get("body"));
            fields.put("timestamp", s.nowText());
            StringBuilder data = new StringBuilder();
            fields.forEach((k, v) -> data.append(k).append('=').append(v).append('&'));
            // Alipay itself signs an app order string with the merchant's RSA private key
            // (sign_type RSA2) and nests the trade fields in biz_content; this stub puts them at
            // the top level and signs with an unkeyed MD5 hex digest of the joined text, trailing
            // '&' included.
            return Backend.obj("data", data.append("sign=").append(md5(data.toString())).toString());
        });
        backend.on("pay/weixin", r -> {
            JSONObject payment = pending(s, r, "WeChat Pay");
            JSONObject weixin = s.seed.getJSONObject("weixin");
            Map<String, String> fields = new TreeMap<>();
            fields.put("appid", weixin.getString("appid"));
            fields.put("partnerid", weixin.getString("partnerid"));
            fields.put("prepayid", "wx" + payment.getString("out_trade_no"));
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", Long.toHexString(s.random.nextLong()));
            fields.put("timestamp", String.valueOf(s.now() / 1000));
            StringBuilder text = new StringBuilder();
            fields.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
            JSONObject prepay = new JSONObject(true);
            prepay.putAll(fields);
            prepay.put("sign", md5(text.append("key=").append(weixin.getString("key")).toString()).toUpperCase());
            return prepay;
        });
        backend.on("wallet/refund", r -> {
            JSONObject user = s.user(r.need("user_id"));
            double deposit = Double.parseDouble(user.getString("deposit"));
            if (deposit <= 0) {
                throw new Backend.Fail("There is no deposit to refund");
            }
            if (RideApi.find(s, user, null, 1, 2) != null) {
                throw new Backend.Fail("You have an unfinished trip");
            }
            user.put("deposit", "0");
            user.put("refound_status", 4);
            s.bill(user, "refund", "Refund", s.tradeNo("F"), deposit);
            return Backend.obj("refound_status", 4);
        });
        backend.on("wallet/bills", r -> {
            String id = s.user(r.need("user_id")).getString("id");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject bill : s.bills) {
                if (bill.getString("user_id").equals(id)) {
                    mine.add(bill);
                }
            }
            return page(mine, r.number("page", 1));
        });
        backend.on("wallet/coupons", r -> {
            Map<String, List<JSONObject>> byState = new LinkedHashMap<>();
            for (String state : new String[] {"canuse", "beused", "overdue"}) {
                byState.put(state, new ArrayList<>());
            }
            for (JSONObject c : coupons(s, r)) {
                byState.get(s.couponState(c)).add(c);
            }
            JSONObject lists = new JSONObject(true);
            // The app pages the usable ones only; the used and expired ones come whole on the first page.
            byState.forEach((state, list) -> lists.put(state,
                    page(list, r.number("page", 1), state.equals("canuse") ? PAGE : list.size())));
            return lists;
        });
        backend.on("wallet/usable_coupons", r -> {
            List<JSONObject> usable = new ArrayList<>();
            for (JSONObject c : coupons(s, r)) {
                if (s.couponState(c).equals("canuse") && c.getDoubleValue("min") <= r.amount("amount")) {
                    usable.add(c);
                }
            }
            return Backend.obj("canuse", page(usable, r.number("page", 1)));
        });
        backend.on("wallet/exchange", r -> {
            JSONObject user = s.user(r.need("user_id"));
            String code = r.need("code").toUpperCase();
            Integer pkg = s.seed.getJSONObject("exchange_codes").getInteger(code);
            if (pkg == null) {
                throw new Backend.Fail("No such exchange code");
            }
            for (JSONObject c : s.coupons) {
                if (code.equals(c.getString("code")) && c.getString("user_id").equals(user.getString("id"))) {
                    throw new Backend.Fail("You have used this exchange code already");
                }
            }
            JSONObject coupon = s.giveCoupon(user, pkg);
            coupon.put("code", code);
            return coupon;
        });
    }

    /**
     * The provider's notice that the pending payment of a trade or order went through: the trip
     * is paid, the deposit is held, or the balance grows.
     */
    static void settle(State s, String outTradeNo) {
        JSONObject trade = s.trades.get(outTradeNo);
        JSONObject target = trade != null ? trade : s.orders.get(outTradeNo);
        JSONObject pending = target == null ? null : target.getJSONObject("pending");
        if (pending == null) {
            throw new Backend.Fail("No payment waits for " + outTradeNo);
        }
        target.remove("pending");
        JSONObject user = s.user(target.getString("user_id"));
        double amount = pending.getDoubleValue("amount");
        String channel = pending.getString("channel");
        if (trade != null) {
            paid(s, trade, channel, amount, null);
            s.bill(user, "rent", channel, outTradeNo, amount);
        } else if (target.getIntValue("kind") == 1) {
            user.put("deposit", State.money(amount));
            user.put("refound_status", 0);
            s.bill(user, "deposit", channel, outTradeNo, amount);
        } else {
            s.setBalance(user, State.round(s.balance(user) + amount));
            s.bill(user, "recharge", channel, outTradeNo, amount);
        }
        target.put("status", "paid");
    }

    /** A WeChat or Alipay payment of a trade or order, pending until the provider settles it. */
    private static JSONObject pending(State s, Backend.Req r, String channel) {
        String no = r.need("out_trade_no");
        double amount = r.amount("amount");
        JSONObject target = s.orders.get(no);
        if (target == null) {
            target = unpaid(s, no, null);
            if (amount < 0 || amount > target.getDoubleValue("shouldpay")) {
                throw new Backend.Fail("The amount does not match the trip");
            }
        } else if (!target.getString("status").equals("new")) {
            throw new Backend.Fail("This order is paid already");
        } else if (target.getIntValue("kind") == 1 ? amount != s.seed.getDoubleValue("deposit") : amount <= 0) {
            throw new Backend.Fail("The amount does not match the order");
        }
        JSONObject payment = Backend.obj("out_trade_no", no, "amount", State.money(amount), "channel", channel);
        target.put("pending", payment);
        return payment;
    }

    private static JSONObject unpaid(State s, String tradeNo, String userId) {
        JSONObject trade = RideApi.trade(s, tradeNo, userId);
        if (trade.getIntValue("pay_status") != 2) {
            throw new Backend.Fail(trade.getIntValue("pay_status") == 3 ? "This trip is paid already"
                    : "The bike has not been returned yet");
        }
        return trade;
    }

    private static double due(JSONObject trade, JSONObject coupon) {
        double due = trade.getDoubleValue("shouldpay");
        return coupon == null ? due : State.afterCoupon(due, coupon.getIntValue("type"), coupon.getDoubleValue("value"));
    }

    private static void paid(State s, JSONObject trade, String method, double amount, JSONObject coupon) {
        trade.put("pay_status", 3);
        trade.put("pay_method", method);
        trade.put("payment", State.money(amount));
        trade.put("pay_time", s.nowText());
        if (coupon != null) {
            coupon.put("usedTime", s.nowText());
            coupon.put("out_trade_no", trade.getString("out_trade_no"));
            trade.put("coupon", coupon);
            trade.put("discountamount", State.money(trade.getDoubleValue("shouldpay") - amount));
        }
    }

    private static List<JSONObject> coupons(State s, Backend.Req r) {
        String id = s.user(r.need("user_id")).getString("id");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject c : s.coupons) {
            if (c.getString("user_id").equals(id)) {
                mine.add(c);
            }
        }
        return mine;
    }

    /** One page (1-based) of a list, newest first. */
    private static JSONArray page(List<JSONObject> list, int page) {
        return page(list, page, PAGE);
    }

    private static JSONArray page(List<JSONObject> list, int page, int size) {
        List<JSONObject> newest = new ArrayList<>(list);
        Collections.reverse(newest);
        int from = Math.min((Math.max(page, 1) - 1) * size, newest.size());
        return new JSONArray(new ArrayList<>(newest.subList(from, Math.min(from + size, newest.size()))));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
