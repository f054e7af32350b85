package com.welrotec.bms.scan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera while the scanner is open: shows its preview on the scanner's surface,
 * keeps it focusing, and hands single preview frames (NV21) to the decoder on request. The
 * scanning frame is a centred square on the screen; getFramingRectInPreview maps it onto the
 * preview frames, which the camera delivers in its own landscape orientation.
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();
    private static final long focusIntervalMillis = 2000L;

    private final Context context;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;
    private Rect framingRect;
    private Rect framingRectInPreview;

    private Handler frameHandler;
    private int frameMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = frameHandler;
            frameHandler = null;
            if (handler != null) {
                handler.obtainMessage(frameMessage, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusHandler.postDelayed(focusTask, focusIntervalMillis);
        }
    };

    /**
     * Focuses once in the auto and macro modes, the callback scheduling the next round; the other
     * modes focus by themselves. Posted at preview start, so it sees the mode the scanner sets
     * right after opening the camera.
     */
    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            if (camera == null || !previewing) {
                return;
            }
            String mode = camera.getParameters().getFocusMode();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    Log.w(TAG, "auto focus failed", e);
                    focusHandler.postDelayed(focusTask, focusIntervalMillis);
                }
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Opens the back camera on the surface and picks the preview size nearest the screen's shape.
     * Throws IOException when there is no camera or the surface cannot take it; Camera.open throws
     * a RuntimeException when the camera is denied or busy.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No back camera");
            }
            camera = opened;
        }
        camera.setPreviewDisplay(holder);

        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        boolean portrait = screen.heightPixels > screen.widthPixels;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = bestPreviewSize(parameters.getSupportedPreviewSizes(),
                Math.max(screen.widthPixels, screen.heightPixels), Math.min(screen.widthPixels, screen.heightPixels));
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        camera.setDisplayOrientation(portrait ? 90 : 0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        framingRect = null;
        framingRectInPreview = null;
    }

    /** The supported size whose long:short ratio is closest to the screen's; the larger on a tie. */
    private static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int screenLong, int screenShort) {
        if (sizes == null) {
            return null;
        }
        float screenRatio = (float) screenLong / screenShort;
        Camera.Size best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float distance = Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - screenRatio);
            if (best == null || distance < bestDistance
                    || (distance == bestDistance && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            focusHandler.post(focusTask);
        }
    }

    public synchronized void stopPreview() {
        focusHandler.removeCallbacks(focusTask);
        frameHandler = null;
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Asks for the next preview frame. It arrives at the handler as a message with the given what,
     * arg1 and arg2 the frame's width and height, obj the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            frameHandler = handler;
            frameMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** The scanning frame on the screen: a centred square 5/8 of the screen's shorter side. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics screen = context.getResources().getDisplayMetrics();
            int side = Math.min(screen.widthPixels, screen.heightPixels) * 5 / 8;
            int left = (screen.widthPixels - side) / 2;
            int top = (screen.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The scanning frame in preview-frame pixels. A portrait screen shows the landscape frames
     * turned a quarter, so the screen's x runs along the frame's y. Null before openDriver.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && previewWidth > 0) {
            Rect onScreen = getFramingRect();
            DisplayMetrics screen = context.getResources().getDisplayMetrics();
            Rect rect;
            if (screen.heightPixels > screen.widthPixels) {
                rect = new Rect(onScreen.top * previewWidth / screen.heightPixels,
                        onScreen.left * previewHeight / screen.widthPixels,
                        onScreen.bottom * previewWidth / screen.heightPixels,
                        onScreen.right * previewHeight / screen.widthPixels);
            } else {
                rect = new Rect(onScreen.left * previewWidth / screen.widthPixels,
                        onScreen.top * previewHeight / screen.heightPixels,
                        onScreen.right * previewWidth / screen.widthPixels,
                        onScreen.bottom * previewHeight / screen.heightPixels);
            }
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** The luminance of the scanning frame's part of an NV21 preview frame, or null before openDriver. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
