/*
 * Drives the device camera as a single shared instance: openCamera opens it and reports back,
 * startPreview attaches a surface and applies parameters derived from the capture rectangle set by
 * setCaptureSize, and takePicture hands the JPEG to fileCallback. fileCallback crops the centre of
 * the photo to the rectangle's share of the frame, saves it and finishes CameraActivity with the
 * outcome. The fields camera, previewing, width, height and the two ratios are shared by these
 * steps, so openCamera and setCaptureSize must run before startPreview. release stops and frees
 * the camera and clears the preview state.
 */
package com.welrotec.bms.camera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.welrotec.bms.camera.util.BitmapRotator;
import com.welrotec.bms.camera.util.PhotoSaver;
import com.welrotec.bms.camera.activity.CameraActivity;
import com.welrotec.bms.config.AppConstants;
import com.welrotec.bms.util.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 相机服务对象
 *
 */
public class CameraController {
    private static final String TAG = CameraController.class.getSimpleName();
    /**
     * Null until openCamera succeeds and again after release; most methods check it before use.
     */
    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * True once a preview has been applied, false after a picture is decoded or release runs;
     * takePicture acts only while it is true, and startPreview uses it to choose between stopping
     * and starting.
     */
    private boolean previewing = false;
    /**
     * Holds the scale last passed to applyPreview; release resets it to -1.
     */
    private float pendingFocus = -1f;
    private boolean previewStarted = false;
    //矩形宽和高
    float width, height;
    /**
     * Fraction of the preview covered by the capture rectangle (measured against 1280x720). Set in
     * configureParameters and read when cropping the photo.
     */
    private float ratioW;
    private float ratioH;

    private static CameraController instance;

    private CameraController() {
        previewStarted = false;
    }

    /**
     * Lazily created on first call; synchronized so concurrent first calls share one object.
     */
    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * Applies the parameters, starts the preview and marks it running, then reads the parameters
     * back so the log lines show the sizes the camera reports rather than those requested.
     */
    private void applyPreview(float pendingFocus) {
        if (camera != null) {
            parameters = configureParameters();
            camera.setParameters(parameters);
            camera.startPreview();
            previewStarted = true;
            camera.cancelAutoFocus();

            previewing = true;
            this.pendingFocus = pendingFocus;
            parameters=camera.getParameters();

            Log.i(TAG,"最终设置:PreviewSize--With = " + parameters.getPreviewSize().width+ "Height = " + parameters.getPreviewSize().height);
            Log.i(TAG,"最终设置:PictureSize--With = " +  parameters.getPictureSize().width+ "Height = " + parameters.getPictureSize().height);
        }
    }

    /**
     * Needs camera open and width and height already set by setCaptureSize, because both the
     * ratios and the picture size are derived from them.
     */
    private android.hardware.Camera.Parameters configureParameters() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size largerSize = previewSizes.isEmpty() ? null : previewSizes.get(0);
        if (previewSizes.size() > 0) {
            //找到最大的size
            for (int i = 0; i < previewSizes.size()-1; i++) {
                if (previewSizes.get(i).width > previewSizes.get(i + 1).width) {
                    largerSize = previewSizes.get(i);
                } else {
                    largerSize = previewSizes.get(i + 1);
                }
            }
            ratioW = width / largerSize.width;
            ratioH = height / largerSize.height;
            Log.i(TAG, "rotaBitmap.largerSize.width = " + largerSize.width + " rotaBitmap.largerSize.height = " + largerSize.height);
            //设置为默认预览大小; a camera without it previews at the size found above
            if (previewSizes.contains(camera.new Size(1280, 720))) {
                parameters.setPreviewSize(1280,720);
            } else {
                parameters.setPreviewSize(largerSize.width, largerSize.height);
            }

            // CameraActivity measures the rectangle against a 1280x720 preview, so the ratios are
            // the share of the preview it covers, whatever size the camera shows. Example: a
            // 640x360 capture rectangle gives ratioW = ratioH = 0.5.
            ratioW = width / (float) 1280;
            ratioH = height / (float) 720;
        }

        // Takes the first supported picture size wider and taller than twice the rectangle with
        // fewer than 4194304 pixels, else the first listed size; for a 640x360 rectangle,
        // 1920x1080 qualifies (1920 > 1280, 1080 > 720, 2073600 pixels).
        List<Camera.Size> previewSize = parameters.getSupportedPictureSizes();
        if (previewSize.size() > 0) {
            Camera.Size previewLargerSize = previewSize.get(0);
            for (Camera.Size size : previewSize) {
                if (size.width > width * 2 && size.height > height * 2 && (size.width * size.height) < 4194304) {
                    previewLargerSize = size;
                    break;
                }
            }
            parameters.setPictureSize(previewLargerSize.width, previewLargerSize.height);
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(100);
        parameters.setJpegThumbnailQuality(100);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);
        return parameters;
    }

    /**
     * Starts an autofocus without waiting for its result and takes the picture at once; the JPEG
     * goes to fileCallback, and nothing happens unless a preview is running on an open camera.
     */
    public void takePicture(int width, int height) {
        if (previewing && camera != null) {
            camera.autoFocus(null);
            camera.takePicture(null, null, fileCallback);
        }
    }

    public void startPreview(final SurfaceHolder holder, final float scale) {
        Log.i(TAG, "doStartPreview...");
        // With a preview already running this branch only stops it and returns without starting it
        // again.
        if (previewing) {
            camera.stopPreview();
        } else {
            holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Every surface change triggers an autofocus, and only a successful focus
                    // reapplies the parameters and restarts the preview with the same scale.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (success) {
                                applyPreview(scale);
                                camera.cancelAutoFocus();
                            }
                        }
                    });
                }
            });

            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                applyPreview(scale);
            }
        }
    }

    public void openCamera(OnCameraOpenListener listener) {

        Log.i(TAG, "Camera open....");
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // If opening failed, CameraActivity is finished with camera_forbidden set and the
            // listener is not called; an exception while a camera from an earlier open is still
            // held is only printed and the listener still runs.
            if (camera == null) {
                CameraActivity.instance.setResult(Activity.RESULT_OK,new Intent().putExtra("camera_forbidden",true));
                CameraActivity.instance.finish();
                return;
            }
            e.printStackTrace();
        }

        Log.i(TAG, "Camera open over....");
        listener.onCameraOpened();
    }

    public void release(){
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
            pendingFocus = -1f;
            camera.release();
            // Nulling camera makes takePicture, the apply step of startPreview and release itself
            // skip their work until openCamera runs again.
            camera = null;
        }
    }

    public interface OnCameraOpenListener {
        void onCameraOpened();
    }

    /**
     * Sizes of the capture rectangle, measured against a 1280x720 preview; configureParameters
     * reads them, so call this before startPreview.
     */
    public void setCaptureSize(int w, int h){
        Log.i(TAG,"矩形拍照尺寸:width = " + w + " h = " + h);
        width=w;
        height=h;
    }

    /**
     * Decodes the photo, rotates it 90 degrees and saves it with PhotoSaver, then restarts the
     * preview so more pictures can be taken.
     */
    Camera.PictureCallback rotatedCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "myJpegCallback:onPictureTaken...");

            Bitmap b = null;
            if (null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                CameraController.this.camera.stopPreview();
                previewing = false;
            }

            //保存图片
            if (null != b) {
                Bitmap rotaBitmap = BitmapRotator.rotate(b, 90.0f);
                PhotoSaver.save(rotaBitmap);
            }

            //再次进入预览
            CameraController.this.camera.startPreview();
            previewing = true;
        }
    };

    /**
     * Crops the photo, saves it to tempDir plus .jpg, then finishes CameraActivity with has_pic,
     * false when data is null or cannot be decoded and nothing was saved.
     */
    Camera.PictureCallback fileCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "myJpegCallback:onPictureTaken...");

            Bitmap b = null;
            if (null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                CameraController.this.camera.stopPreview();
                previewing = false;
            }

            //按矩形比例裁剪中间部分并保存
            if (null != b) {
                Bitmap rotaBitmap = b;
                Log.i(TAG, "rotaBitmap.getWidth() = " + rotaBitmap.getWidth() + " rotaBitmap.getHeight() = " + rotaBitmap.getHeight());
                Log.i(TAG, "rotaBitmap.ratioW = " + ratioW + " rotaBitmap.ratioH = " + ratioH);

                // Crop centred on the photo: for a 1920x1080 photo and ratios of 0.5, x = 960 -
                // 480 = 480, y = 540 - 270 = 270, and the crop is 960x540.
                Bitmap bitmap = Bitmap.createBitmap(rotaBitmap, (int) (rotaBitmap.getWidth() / 2 - rotaBitmap.getWidth() * ratioW / 2), (int) (rotaBitmap.getHeight() / 2 - rotaBitmap.getHeight() * ratioH / 2), (int) (rotaBitmap.getWidth() * ratioW), (int) (rotaBitmap.getHeight() * ratioH));
                BitmapUtil.saveBitmap(bitmap,new File(AppConstants.tempDir + ".jpg"));
                // Only the decoded source is recycled, after the crop has been saved.
                if (!rotaBitmap.isRecycled()) {
                    rotaBitmap.recycle();
                }
            }
            // has_pic reflects only whether decoding produced a bitmap.
            CameraActivity.instance.setResult(Activity.RESULT_OK,new Intent().putExtra("has_pic",null != b));
            CameraActivity.instance.finish();
        }
    } ;

}
