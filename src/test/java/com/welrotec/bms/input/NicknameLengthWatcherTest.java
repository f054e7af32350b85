/*
 * Checks NicknameLengthWatcher on a plain EditText in a bare Activity, with a 16-byte limit: text
 * within the limit stays as set, longer text is trimmed, and a length prompt toast follows.
 */
package com.welrotec.bms.input;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.welrotec.bms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NicknameLengthWatcherTest {

    @Test
    public void trimsNicknamePastSixteenBytesAndSaysWhy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        input.addTextChangedListener(new NicknameLengthWatcher(16, input, activity));

        // Eight Latin letters stay within the 16-byte limit and are kept unchanged.
        input.setText("abcdefgh");
        assertEquals("abcdefgh", input.getText().toString());

        // Each Chinese character counts two bytes: 8 of them fill the limit, a ninth is cut.
        input.setText("一二三四五六七八九");
        assertEquals("一二三四五六七八", input.getText().toString());

        // Waits 200 ms of real time, then runs the queued main-looper work, so the toast is shown
        // before the latest toast is read.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.str_authentication_info_label_nickname_length_prompt),
                ShadowToast.getTextOfLatestToast());
    }
}
