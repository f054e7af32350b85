package com.welrotec.bms.camera.activity;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.welrotec.bms.R;
import com.welrotec.bms.camera.camera.CameraController;

/**
 * Takes the photo of a bike or an ID card for UploadPicActivity. The preview fills the screen and a
 * frame in its middle (5:3, the shape the upload screen shows) marks what is kept; the shutter
 * has CameraController crop that part to AppConstants.tempDir + ".jpg" and finish this screen
 * with RESULT_OK and "has_pic", or with "camera_forbidden" when the camera cannot be opened.
 * Cancel finishes with RESULT_CANCELED.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    /** The open camera screen, which CameraController finishes with the photo. */
    public static CameraActivity instance;

    // CameraController shows the preview at 1280x720 where the camera has it, and measures the
    // frame against it.
    private static final int previewWidth = 1280;
    private static final int previewHeight = 720;

    private SurfaceView previewView;
    private View captureFrame;
    private CameraController controller;
    private int captureWidth;
    private int captureHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        previewView = (SurfaceView) findViewById(R.id.camera_preview);
        captureFrame = findViewById(R.id.camera_capture_frame);
        findViewById(R.id.camera_shutter).setOnClickListener(this);
        findViewById(R.id.camera_cancel).setOnClickListener(this);

        // The frame is 3/5 of the screen's shorter side high, outlined in green.
        DisplayMetrics screen = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams frameParams = captureFrame.getLayoutParams();
        frameParams.height = Math.min(screen.widthPixels, screen.heightPixels) * 3 / 5;
        frameParams.width = frameParams.height * 5 / 3;
        captureFrame.setLayoutParams(frameParams);
        GradientDrawable outline = new GradientDrawable();
        outline.setStroke((int) (2 * screen.density), getResources().getColor(R.color.color_green));
        captureFrame.setBackground(outline);

        controller = CameraController.getInstance();
        previewView.getHolder().addCallback(this);
    }

    /**
     * The camera is opened once the preview surface exists. The capture size is the frame's size in
     * preview pixels, which the controller needs before the preview starts.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        ViewGroup.LayoutParams frameParams = captureFrame.getLayoutParams();
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int surfaceWidth = previewView.getWidth() > 0 ? previewView.getWidth() : screen.widthPixels;
        int surfaceHeight = previewView.getHeight() > 0 ? previewView.getHeight() : screen.heightPixels;
        final float scale = (float) previewWidth / surfaceWidth;
        captureWidth = Math.min(previewWidth, frameParams.width * previewWidth / surfaceWidth);
        captureHeight = Math.min(previewHeight, frameParams.height * previewHeight / surfaceHeight);
        controller.setCaptureSize(captureWidth, captureHeight);
        controller.openCamera(new CameraController.OnCameraOpenListener() {
            @Override
            public void onCameraOpened() {
                controller.startPreview(holder, scale);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // CameraController refocuses on every change through its own callback.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        controller.release();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_shutter) {
            controller.takePicture(captureWidth, captureHeight);
        } else if (id == R.id.camera_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        controller.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
