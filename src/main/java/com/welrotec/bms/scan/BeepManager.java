package com.welrotec.bms.scan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Signals a scanned code: a short beep when the ringer is on normal, and a short vibration unless
 * the phone is silent.
 */
final class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();
    private static final int durationMillis = 200;

    private final Activity activity;
    private ToneGenerator toneGenerator;
    private boolean vibrate;

    BeepManager(Activity activity) {
        this.activity = activity;
    }

    /** Reads the ringer mode, which may have changed while the scanner was away. */
    synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        vibrate = ringerMode != AudioManager.RINGER_MODE_SILENT;
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // The volume keys then set the loudness of the beep.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no tone generator", e);
                }
            }
        } else {
            close();
        }
    }

    synchronized void playBeepSoundAndVibrate() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMillis);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMillis);
            }
        }
    }

    synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
