package com.welrotec.bms.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

/**
 * Lint check for hard-coded SD card paths is silenced for this class; every path below is built
 * from the external storage root.
 */
@SuppressLint("SdCardPath")
public class AppConstants {
    /**
     * Mutable and starts null; anything reading it must handle null until some code assigns it.
     */
    public static String TRACK_ID = null;
    /**
     * This phone's device id, set at start from the store or the system; null until then.
     */
    public static String deviceId = null;
    // app根目录
    public static final String appDir = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "welrotec";
    // 临时存储目录
    public static final String tempDir = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "welrotec/temp";
    /**
     * All of these paths are computed once, when the class loads, and they keep that storage root
     * for the life of the process.
     */
    public static final String feedbackPicPath = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "welrotec/fankun.jpg";
    /**
     * Fixed file names under the welrotec folder, so each kind of picture always has exactly one
     * path.
     */
    public static final String bikePicPath = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "welrotec/welrotec_bike_pic.jpg";
    public static final String authPicPath = Environment.getExternalStorageDirectory().getPath() + File.separator
            + "welrotec/welrotec_authentication_pic.jpg";
    public static final String headPortraitPicPath = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "welrotec/welrotec_user_head_portrait_pic.jpg";
    /**
     * app permission location
     */

    public static final String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * app permission telephone
     */
    public static final String[] phoneStatePermissions = new String[] {
        Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * app permission sms
     */
    public static final String[] smsPermissions = new String[] {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
    };
    /**
     * app permission camera
     */
    public static final String[] cameraPermissions = new String[] {
            Manifest.permission.CAMERA,
    };
    /**
     * app permission storage and camera
     */
    public static final String[] storageCameraPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * app permission storage
     */
    public static final String[] storagePermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Map move thresholds in metres, this and the two below. Boxed Double: compare it with
     * equals() or unbox it first, because == checks object identity.
     */
    public static final Double longMoveDistance = 3000d;

    /**
     * isr_bms目录
     */
    public static final String isrBmsDir = Environment.getExternalStorageDirectory() + "/isr_bms";

    /**
     * Mutable global flag that starts false; any class can change it.
     */
    public static boolean isReady = false;

	/**
	 * Boxed like longMoveDistance, so unboxing a null Double would throw.
	 */
	public static final Double middleMoveDistance = 500d;
    public static final Double shortMoveDistance = 100.0;
}
