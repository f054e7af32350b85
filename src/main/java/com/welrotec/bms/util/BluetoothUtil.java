/*
 * Holds Bluetooth constants and app-wide state as public statics, plus helpers for GATT payloads
 * and scanning. The helpers cover hex and byte conversion, MAC formatting and shortening, and
 * parsing a 25-character scanned lock code into a map. They also check whether Bluetooth is on,
 * ask the system to enable it, and tune scanning per phone model. The static fields are shared by
 * every caller for the life of the process, so a value set by one screen is seen by the next. The
 * helpers are independent of each other and of the state fields, except that isBikeBound reads
 * bikeTradeNumKey.
 */
package com.welrotec.bms.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/** 
 * 蓝牙相关的常量与工具方法
 */  
public class BluetoothUtil {

	private static String TAG = BluetoothUtil.class.getSimpleName();
	
    private static HashMap<String, String> uuidNames;
	
	/**
	 * Full 128-bit forms of 16-bit IDs built on the Bluetooth base UUID
	 * (0000xxxx-0000-1000-8000-00805f9b34fb); customServiceUuid is not of that form.
	 */
	public static String ffe0ServiceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public static String ffe2CharacteristicUuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
	public static String customServiceUuid = "74278bda-b644-4520-8f0c-720eaf059935";
	
	public static String fff0ServiceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
	public static String fff3CharacteristicUuid = "0000fff3-0000-1000-8000-00805f9b34fb";
	public static String fff2CharacteristicUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
	public static String fff1CharacteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";

	/**
	 * Both this and notifyDescriptorUuid are 0x2902, the standard Client Characteristic
	 * Configuration descriptor through which a client turns notifications on.
	 */
	public static String clientConfigDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

	public static String notifyDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Mutable state shared through statics: any class can change these, and the values persist
	 * until the process ends, not per screen.
	 */
	public static Boolean isConnected = false;
	public static String bleName = "";
	public static String tradeNo = "";
	public static int retryLimit = 2;
	public static Boolean networkAvailable = true;
	public static boolean scanning = false;
	public static String bikeTradeNumKey= "bike_trade_num";
	
	//状态指标
	public static int connectState = 0;
	
	public static String lockAddress = "";
	
	/**
	 * WRITE_TYPE_DEFAULT asks for a write with response from the peripheral.
	 */
	public static int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
	public static String commandNo = "NO";
	public static String commandNl = "NL";
	public static String commandNm = "NM";
	public static String statusOne = "01";
	public static String statusTwo = "02";
	public static Boolean authorized = false;
	
	public static int typeRead = 1; 
	public static int typeWrite = 2;
    public static int typeNotify = 3;
    /**
     * Takes typeNotify's value, 3, when the class loads.
     */
    public static int typeDefault = typeNotify;
	
    public static int resultOk = 0;
    public static int resultFail = 1;
    
    public static boolean confirmingReturn = false;
    
    public static int readingState = 6002;

	public static int scanRetries = 0;
	/**
	 * Connection state codes run from 1 to 6, and connecting is 6, not the lowest value.
	 */
	public static int stateConnecting = 6;
	public static int stateConnected = 1;
    public static int stateServices = 2;
    public static int stateReady = 3;
    public static int stateFailed = 4;
    /**
     * exceptionReport below copies this value, 4, at class load, so assigning stateFailed later
     * does not change it.
     */
    public static int stateClosed = 5;
    // 还车时多次扫描不到锁，上报异常（10077）时带的状态
    public static int exceptionReport = stateFailed;
	public static boolean fromScanScreen = false;
    
    public static int skipLockedScans = 1;
    
    public static String lastCommand = "";
    
    static {
		// Maps full UUID strings to display labels; the map is built once, in this static block,
		// when the class is first used.
		uuidNames = new HashMap<String, String>();
		
    	uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
		uuidNames.put("00001801-0000-1000-8000-00805f9b34fb",
				"Device Information Service");
		uuidNames.put(ffe0ServiceUuid,
				"Heart Rate Measurement");
		uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb",
				"Manufacturer Name String");
		uuidNames.put(fff0ServiceUuid,
				"Lock Information");
		uuidNames.put(fff3CharacteristicUuid,
				"Lock power");
		uuidNames.put(fff2CharacteristicUuid,
				"Lock state");
		uuidNames.put(fff1CharacteristicUuid,
				"Open state");
	}
    
	/**
	 * Turns each byte into two uppercase hex digits without separators, e.g. {0x0A, -1} gives
	 * "0AFF"; an empty array gives "".
	 */
	public static final String bytesToHex(byte[] bytes) {  
		   StringBuffer hex = new StringBuffer(bytes.length);
	        //把数组每一字节换成16进制连成字符串
	        int digital = 0;
	        for (int i = 0; i < bytes.length; i++) {
	            digital = bytes[i];
	            // Java bytes are signed, so -1 becomes 255 here before formatting.
	            if (digital < 0) {
	                digital += 256;
	            }
	            // Pads values below 16 so every byte yields exactly two digits.
	            if (digital < 16) {
	                hex.append("0");
	            }
	            hex.append(Integer.toHexString(digital).toUpperCase());
	        }
	        return hex.toString();
	    }
	
	// 请求打开蓝牙
	public static void requestBluetoothEnable(Activity activity) {
		Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		int REQUEST_ENABLE_BT = 1001;
		// The activity receives the user's choice in onActivityResult with request code 1001,
		// which is local here, so the caller must match that number itself.
		activity.startActivityForResult(enableBT, REQUEST_ENABLE_BT);
	}

	// 蓝牙设置是否打开
	public static boolean isBluetoothEnabled(Context context) {
		// 获取本地蓝牙适配器，即蓝牙设备
		final BluetoothManager bm = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bm.getAdapter();
		
		// Returns false when the device has no adapter, or when the adapter is off or still
		// turning on or off.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
				|| mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}
		return true;
	}
	
     /**
     * 将十六进制字符串转化为byte[]，出错时返回长度为1的数组
     * @param hex
     * @return
     */
    public static byte[] hexToBytes(String hex){
    	byte[] b; 
    	try {
    		// replaceAll takes regular expressions, but both patterns here are literal, so every
    		// "0x" and space is removed anywhere in the string, e.g. "0x1A 2B" becomes "1A2B".
    		hex = hex.replaceAll("0x", "").replaceAll(" ", "");
    		// An odd-length string loses its last digit.
    		int len = hex.length() / 2;
    		
	    	b = new byte[len];
	    	for(int i = 0; i < len; i++) {
	    		int pos = i * 2 + 1;
		    	// The two substrings together are just the pair at i*2; parseInt rejects non-hex
		    	// text, which lands in the catch.
		    	b[i] = (byte)Integer.parseInt(hex.substring(i * 2, pos) + hex.substring(pos, pos + 1), 16);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("kiran","^^^^^:"+e.toString());
			// A null or invalid input yields one zero byte rather than an exception, so callers
			// cannot tell it from a real 0x00.
			b = new byte[1];
		}
    	return b;
    	
    }  
    
    /**
     * 根据用户是否有绑定自行车，来进行是否有继续骑行，还是解绑骑行。
     * @param context
     * @return
     */
    public static Boolean isBikeBound(Context context){
    	//是否已经绑定自行车的标志
			OrderApi orderApi = new OrderApi(context);
			// Returns true only when offline and a non-empty value is stored under
			// bikeTradeNumKey; when the network is up the result is always false.
			if( !NetworkUtils.isNetworkAvailable(context) && !TextUtils.isEmpty(orderApi.getString(bikeTradeNumKey)) ){
				return true;
			}
    	return false;
    }
    
    /**
     * 将mac地址进行格式化操作
     * @param mac
     */
    public static String formatMac(String mac){
    	StringBuilder sb = new StringBuilder();
    	// Inserts ':' after every pair, e.g. "A1B2C3D4E5F6" -> "A1:B2:C3:D4:E5:F6". A trailing odd
    	// character is dropped, and input shorter than 2 gives "". An address that has its colons
    	// already comes back as it is: callers pass both forms (the service formats what it is given).
    	mac = mac.replace(":", "");
    	for(int i = 0; i < mac.length()/2;i++){
    		if(i == mac.length()/2 -1){
    			sb.append(mac.substring(i*2, i*2+2));
    		}else{
    			sb.append(mac.substring(i*2, i*2+2) + ":");
    		}
    	}
    	return sb.toString();
    }
    
   /**
    * 自行车的扫描内容解析函数
    * @param result
    */
    public static HashMap<String, String> parseScanResult(String result){
    	HashMap<String, String> bikeInfo = new HashMap<String, String>();
    	// In a 25-character code, chars 0-4 are skipped, 5-16 are the MAC (12 hex digits), 17-18
    	// the state, 19-20 the power and 21-24 the period. Any other length, null included,
    	// returns an empty map, so callers must check for missing keys.
    	if(!TextUtils.isEmpty(result) && result.length() == 25){
    		bikeInfo.put("bikemac", result.substring(5, 5 + 12));
    		bikeInfo.put("bikestate", result.substring(17, 17 + 2));
    		bikeInfo.put("bikepower", result.substring(19, 19 + 2));
    		bikeInfo.put("bikeperiod", result.substring(21));
    	}else{
    		Logger.warn(TAG,"传入的锁的扫描长度不符合我们的锁的协议规定"+result);
    	}
		return bikeInfo;
    	
    }
    
    /**
     * 将mac地址缩短：去掉下标3和4的两个字符
     * @param mac
     */
    public static String shortenMac(String mac){
    	// Keeps chars 0-2 and everything from index 5 on; e.g. "A1B2C3D4E5F6" becomes
    	// "A1B3D4E5F6". Input shorter than 5 characters throws.
    	return mac.substring(0,0+3)+mac.substring(5);
    }
    
    /**
     *　需要特殊处理的机型
     */
    private static String[] specialModels ={
    	"M57AC",
    	"Coolpad Y71-511",
    	"HUAWEI TIT-AL00",
    };
    
    /**
     * Uses an exact, case-sensitive match against the three model names, and a null model throws.
     * The result is logged at error level either way.
     */
    public static Boolean isSpecialModel(String model){
    	int result = 0;
    	for (int i = 0; i < specialModels.length; i++) {
			if(model.equals(specialModels[i])){
				result =	1;
			}
		}
    	if(result == 1){
    		Log.e(TAG, "是特殊机型-----------------------------》" + model);
    		return true;
    	}else{
    		Log.e(TAG, "不是特殊机型-----------------------------》" + model);
    		return false;
    	}
    }
    /**
     *　根据机型得到扫描时长
     * @param model
     */
    public static long getScanTimeout(String model){
    	// Defaults to 8000, or 5000 for the two listed models; getScanInterval below uses the same
    	// two models with 1000 and 500.
    	long timeout = 8000;
    	if(model.equals("GT-I9508") || model.equals("Vivo Y51")){
    		timeout = 5000;
    		Log.e(TAG, "缩短扫描时间特殊机型：---------------------------------------->"+model);
    	}
    	return timeout;
    }
    /**
     *　根据机型得到扫描间隔
     * @param model
     */
    public static long getScanInterval(String model){
    	long interval = 1000;
    	if(model.equals("GT-I9508") || model.equals("Vivo Y51")){
    		interval = 500;
    	}
    	return interval;
    }
    
}
