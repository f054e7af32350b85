package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

/** Account routes of the backend stand-in: SMS codes, login, register, sessions, user info. */
final class AccountApi {
    private static final long CODE_MINUTES = 5;

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("account/code", r -> {
            String phone = phone(r);
            String code = String.format(Locale.US, "%04d", s.random.nextInt(10000));
            s.codes.put(phone, Backend.obj("code", code, "until", s.now() + CODE_MINUTES * 60000));
            return Backend.obj("checkCode", code);
        });
        // An unknown phone is not registered yet: the code stays valid for account/register.
        backend.on("account/login", r -> {
            String phone = checkCode(s, r);
            JSONObject user = s.userByPhone(phone);
            if (user == null) {
                return Backend.obj("isRegisted", 0);
            }
            s.codes.remove(phone);
            s.login(user);
            return Backend.obj("isRegisted", 1, "userDto", s.dto(user));
        });
        backend.on("account/register", r -> {
            String phone = checkCode(s, r);
            s.codes.remove(phone);
            JSONObject user = s.userByPhone(phone);
            user = user == null ? s.addUser(phone) : user;
            s.login(user);
            return Backend.obj("userDto", s.dto(user));
        });
        backend.on("account/autologin", r -> {
            JSONObject user = s.userByPhone(phone(r));
            String token = r.get("token");
            if (user == null || token == null || token.isEmpty() || !token.equals(user.getString("remember_token"))) {
                throw new Backend.Fail("Your login has expired, please log in again", 401);
            }
            return Backend.obj("userDto", s.dto(user));
        });
        backend.on("account/logout", r -> {
            s.user(r.need("user_id")).put("remember_token", "");
            return Backend.obj();
        });
        backend.on("account/user", r -> {
            JSONObject user = s.userByPhone(phone(r));
            if (user == null) {
                throw new Backend.Fail("No user with this phone number", 401);
            }
            return Backend.obj("userDto", s.dto(user));
        });
        backend.on("account/nickname", r -> {
            JSONObject user = s.user(r.need("user_id"));
            String nickname = r.need("nickname");
            if (nickname.length() > 16) {
                throw new Backend.Fail("A nickname is at most 16 characters");
            }
            user.put("nickname", nickname);
            return Backend.obj("userDto", s.dto(user));
        });
    }

    private static String phone(Backend.Req r) {
        String phone = r.need("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Backend.Fail("Not a mobile phone number");
        }
        return phone;
    }

    /** The phone whose last SMS code, still valid, the request gives. */
    private static String checkCode(State s, Backend.Req r) {
        String phone = phone(r);
        JSONObject sent = s.codes.get(phone);
        if (sent == null || sent.getLongValue("until") < s.now() || !sent.getString("code").equals(r.get("code"))) {
            throw new Backend.Fail("Wrong or expired verification code");
        }
        return phone;
    }
}
