package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Other routes of the backend stand-in: the version on offer and its APK, the document pages
 * (protocol, about, deposit and recharge protocols) and the FAQ guide, served as HTML here.
 */
final class MiscApi {

    static void register(Backend backend) {
        State s = backend.state;
        backend.on("version", r -> {
            JSONObject version = (JSONObject) s.seed.getJSONObject("version").clone();
            version.put("versionUrl", r.base + "apk");
            return version;
        });
        // The APK on offer: an archive that names its version.
        backend.on("apk", r -> {
            JSONObject version = s.seed.getJSONObject("version");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("version.properties"));
                zip.write(("versionCode=" + version.getIntValue("versionCode") + "\nversionName="
                        + version.getString("versionName") + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new Backend.Raw(200, "application/vnd.android.package-archive", bytes.toByteArray());
        });
        backend.on("doc", r -> {
            String name = r.need("name");
            if (!s.seed.getJSONObject("pages").containsKey(name)) {
                throw new Backend.Fail("No document " + name);
            }
            return Backend.obj("url", r.base + "pages/" + name);
        });
        backend.on("faq", r -> {
            JSONArray list = new JSONArray();
            JSONArray faq = s.seed.getJSONArray("faq");
            for (int i = 0; i < faq.size(); i++) {
                list.add(Backend.obj("name", faq.getJSONObject(i).getString("name"), "url", r.base + "pages/faq" + i));
            }
            return list;
        });
        backend.on("pages/", r -> {
            String name = r.path.substring("pages/".length());
            JSONObject page = s.seed.getJSONObject("pages").getJSONObject(name);
            JSONArray faq = s.seed.getJSONArray("faq");
            if (page == null && name.matches("faq\\d+") && Integer.parseInt(name.substring(3)) < faq.size()) {
                page = faq.getJSONObject(Integer.parseInt(name.substring(3)));
            }
            if (page == null) {
                return new Backend.Raw(404, "text/plain", ("No page " + name).getBytes(StandardCharsets.UTF_8));
            }
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("name")
                    + "</title></head><body><h1>" + page.getString("name") + "</h1>" + page.getString("html") + "</body></html>";
            return new Backend.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }
}
