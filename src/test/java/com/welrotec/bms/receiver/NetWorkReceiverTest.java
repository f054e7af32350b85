/*
 * Sends the connectivity broadcast through the application twice: first with no active network set
 * on the shadow ConnectivityManager, then with a connected Wi-Fi network. After each send it idles
 * the main looper and checks the static flag and the latest toast. The steps must run in this
 * order, since the second check relies on the toast reset made between them.
 */
package com.welrotec.bms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.welrotec.bms.util.BluetoothUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A connectivity change broadcast sets BluetoothUtil.networkAvailable and says when offline. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkReceiverTest {

    @Test
    public void connectivityChangesAreFollowed() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network is the offline case.
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the queued broadcast to the receiver before the static flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothUtil.networkAvailable);
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());

        // Clears the offline toast so that assertNull below can prove no toast follows
        // reconnecting.
        ShadowToast.reset();
        // A Wi-Fi network that is available and connected, with subtype 0.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothUtil.networkAvailable);
        assertNull(ShadowToast.getLatestToast());
    }
}
