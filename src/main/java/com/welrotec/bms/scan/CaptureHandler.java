package com.welrotec.bms.scan;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welrotec.bms.R;
import com.welrotec.bms.scan.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The scanner's decode loop, on the main thread. It asks the camera for one preview frame at a
 * time and decodes it on a background thread; a frame without a code asks for the next, a decoded
 * code goes to CaptureActivity.handleDecodeResult and ends the loop until R.id.restart_preview.
 */
public final class CaptureHandler extends Handler {

    private static final String TAG = CaptureHandler.class.getSimpleName();
    private static final int decodeFrame = 1;
    private static final int decodeSucceeded = 2;
    private static final int decodeFailed = 3;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    /** A decoded code with the grey thumbnail of the frame part it was read from. */
    private static final class Decoded {
        final Result result;
        final Bitmap barcode;
        final float scaleFactor;

        Decoded(Result result, Bitmap barcode, float scaleFactor) {
            this.result = result;
            this.barcode = barcode;
            this.scaleFactor = scaleFactor;
        }
    }

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private State state;

    /**
     * Starts the preview and the loop. Without formats the scanner reads QR codes, the bike
     * codes' form; the hints and character set go to the reader.
     */
    CaptureHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                   Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == decodeFrame) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == decodeSucceeded) {
            state = State.SUCCESS;
            Decoded decoded = (Decoded) message.obj;
            activity.handleDecodeResult(decoded.result, decoded.barcode, decoded.scaleFactor);
        } else if (message.what == decodeFailed) {
            // The loop asks for the next frame at once.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, decodeFrame);
        }
    }

    /** Stops the preview and the decode thread; nothing reaches the activity afterwards. */
    public void quitSynchronously() {
        state = State.DONE;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // A frame being decoded finishes well within this; onPause must not hang on it.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(decodeSucceeded);
        removeMessages(decodeFailed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, decodeFrame);
            activity.drawViewfinder();
        }
    }

    /** On the decode thread: reads the scanning frame's part of one NV21 preview frame. */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        Result result = null;
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException notFound) {
                // No code in this frame.
            } finally {
                reader.reset();
            }
        }
        if (result == null) {
            sendEmptyMessage(decodeFailed);
            return;
        }
        Log.d(TAG, "decoded " + result.getBarcodeFormat() + ": " + result.getText());
        int thumbWidth = source.getThumbnailWidth();
        int thumbHeight = source.getThumbnailHeight();
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), 0, thumbWidth, thumbWidth, thumbHeight,
                Bitmap.Config.ARGB_8888);
        obtainMessage(decodeSucceeded, new Decoded(result, barcode, (float) thumbWidth / source.getWidth())).sendToTarget();
    }
}
