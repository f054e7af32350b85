// Stand-in for ShareSDK's OnekeyShare, not the real SDK: written from this app's calls only.
// show(context) shares nowhere: it records what was to be shared (lastShare(), for tests: the
// setters' values by name, "hiddenPlatforms" comma-joined) and reports the share done with a
// "Shared" toast on the main looper (the app sets no share callback).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OnekeyShare {

    private static volatile Map<String, String> lastShare;

    private final Map<String, String> fields = new LinkedHashMap<>();
    private final List<String> hiddenPlatforms = new ArrayList<>();

    public OnekeyShare() {
    }

    /** For tests: what the last show() shared, or null if nothing was shared yet. */
    public static Map<String, String> lastShare() {
        return lastShare;
    }

    public void setSilent(boolean silent) {
        fields.put("silent", String.valueOf(silent));
    }

    public void setPlatform(String platform) {
        fields.put("platform", platform);
    }

    public void setTheme(OnekeyShareTheme theme) {
        fields.put("theme", String.valueOf(theme));
    }

    public void setDialogMode() {
        fields.put("dialogMode", "true");
    }

    public void disableSSOWhenAuthorize() {
        fields.put("disableSSO", "true");
    }

    public void setTitle(String title) {
        fields.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        fields.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        fields.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        fields.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        fields.put("url", url);
    }

    public void setComment(String comment) {
        fields.put("comment", comment);
    }

    public void setSite(String site) {
        fields.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        fields.put("siteUrl", siteUrl);
    }

    public void setVenueName(String venueName) {
        fields.put("venueName", venueName);
    }

    public void setVenueDescription(String venueDescription) {
        fields.put("venueDescription", venueDescription);
    }

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    public void show(Context context) {
        Map<String, String> shared = new LinkedHashMap<>(fields);
        shared.put("hiddenPlatforms", String.join(",", hiddenPlatforms));
        lastShare = Collections.unmodifiableMap(shared);
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(app, "Shared", Toast.LENGTH_SHORT).show());
    }
}
