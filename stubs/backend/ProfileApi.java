package backend;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Identity and profile routes of the backend stand-in: deposit and authentication state,
 * real-name authentication (a checked ID number, or an uploaded document photo and a school),
 * problem feedback, and picture uploads, which files/ serves back (a head portrait also becomes
 * the rider's headimg).
 */
final class ProfileApi {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("auth/status", r -> {
            JSONObject user = s.user(r.need("user_id"));
            int deposit = Double.parseDouble(user.getString("deposit")) > 0 ? 1 : 0;
            int identity = user.getIntValue("certification") == 3 ? 1 : 0;
            return Backend.obj("deposit_status", deposit, "identity_status", identity,
                    "success_status", deposit * identity, "deposit", s.seed.getString("deposit"));
        });
        backend.on("auth/submit", r -> {
            JSONObject user = s.user(r.need("user_id"));
            String type = s.seed.getJSONObject("user_types").getString(r.need("user_type"));
            if (type == null) {
                throw new Backend.Fail("Unknown user type");
            }
            String name = r.need("name");
            String idNo = r.get("id_no");
            if (idNo != null) {
                checkIdNumber(idNo.toUpperCase());
                user.put("id_no", idNo.toUpperCase());
            } else {
                String img = r.need("img");
                if (!s.files.containsKey(img.substring(img.lastIndexOf('/') + 1))) {
                    throw new Backend.Fail("Please upload the photo of your card first");
                }
                JSONObject school = State.byId(s.schools, r.number("school_id", 0));
                user.put("img", img);
                user.put("school_id", school.getIntValue("id"));
                user.put("school_name", school.getString("name"));
            }
            user.put("name", name);
            user.put("user_type", r.number("user_type", 0));
            user.put("user_type_name", type);
            user.put("certification", 3);
            return Backend.obj("certification", 3);
        });
        backend.on("feedback", r -> {
            JSONObject item = Backend.obj("id", s.next(), "user_id", s.user(r.need("user_id")).getString("id"),
                    "bike", r.get("bike"), "damage", r.get("damage"), "fault", r.get("fault"),
                    "infraction", r.get("infraction"), "text", r.get("text"), "img", r.get("img"), "time", s.nowText());
            if ((blank(r.get("damage")) && blank(r.get("fault")) && blank(r.get("infraction")) && blank(r.get("text")))) {
                throw new Backend.Fail("Please say what is wrong");
            }
            s.feedback.add(item);
            return Backend.obj("id", item.getIntValue("id"));
        });
        backend.on("upload", r -> store(s, r));
        backend.on("upload/portrait", r -> {
            JSONObject user = s.user(r.need("owner"));
            JSONObject stored = store(s, r);
            user.put("headimg", stored.getString("imgUrl"));
            return stored;
        });
        backend.on("files/", r -> {
            byte[] bytes = s.files.get(r.path.substring("files/".length()));
            return bytes == null ? new Backend.Raw(404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8))
                    : new Backend.Raw(200, r.path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        });
    }

    /** Keeps an uploaded picture, which files/ serves back: its imgUrl. */
    private static JSONObject store(State s, Backend.Req r) {
        if (r.body.length == 0) {
            throw new Backend.Fail("The picture is empty");
        }
        String original = r.get("name") == null ? "" : r.get("name");
        String name = s.next() + "-" + r.get("owner") + (original.contains(".")
                ? original.substring(original.lastIndexOf('.')) : ".jpg");
        s.files.put(name, r.body);
        return Backend.obj("imgUrl", r.base + "files/" + name);
    }

    private static boolean blank(String text) {
        return text == null || text.isEmpty();
    }

    /** A resident ID number: 17 digits, a valid birth date and the ISO 7064 check character. */
    private static void checkIdNumber(String idNo) {
        if (!idNo.matches("\\d{6}(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dX]")) {
            throw new Backend.Fail("Not a valid ID number");
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (ID_CHECK.charAt(sum % 11) != idNo.charAt(17)) {
            throw new Backend.Fail("Not a valid ID number");
        }
    }
}
