/*
 * Keeps the shared BluetoothUtil.networkAvailable flag in step with connectivity. On each
 * connectivity-change broadcast, it asks NetworkUtils whether a network is available, writes the
 * answer to the flag and shows a toast when there is none.
 */
package com.welrotec.bms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.welrotec.bms.util.BluetoothUtil;
import com.welrotec.bms.util.NetworkUtils;

public class NetWorkReceiver extends BroadcastReceiver {
	private String tag = NetWorkReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("newworkreceiver", "------------》new work receiver");
		// Broadcasts with any other action leave the flag unchanged.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// The flag is rewritten on every connectivity change, so other code reading it sees
			// the most recent state.
			if(!NetworkUtils.isNetworkAvailable()){
				BluetoothUtil.networkAvailable = false;
				Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
			} else {
				BluetoothUtil.networkAvailable = true;
			}
			Log.e("newworkreceiver", "new work receiver" + BluetoothUtil.networkAvailable);
	     }
	}
}
