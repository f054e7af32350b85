package com.welrotec.bms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welrotec.bms.activity.ViewPagerActivity;
import com.welrotec.bms.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

/**
 * The start command (README): starts the backend stand-in, then the app under Robolectric as the
 * system does - the Application from the manifest, then the launcher activity - and runs the
 * looper so each screen goes on to the next, until one waits for the rider. On the first-run
 * guide it swipes to the last page and taps to go on, as a rider does. Screenshots of the guide
 * and of the screen it settles on are left in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, backend.url());
        Application app = RuntimeEnvironment.getApplication();
        // Installed with its runtime permissions granted, as `adb install -g` does.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = follow(start(launch));
        if (screen instanceof ViewPagerActivity) {
            shoot(screen, "start-guide.png");
            ViewPager pages = (ViewPager) screen.findViewById(R.id.guide_view_pager);
            pages.setCurrentItem(pages.getAdapter().getCount() - 1);
            screen.findViewById(R.id.guide_enter_btn).performClick();
            screen = follow(screen);
        }
        shoot(screen, "start-screen.png");
        System.out.println("Settled on " + screen.getClass().getSimpleName()
                + "; screenshot: target/start-screen.png");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the looper, with real time for the stand-in's replies, until no screen starts for 10 s. */
    private static Activity follow(Activity screen) throws Exception {
        for (int quiet = 0; quiet < 100; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                screen = start(next);
                quiet = 0;
            }
        }
        return screen;
    }

    private static void shoot(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
