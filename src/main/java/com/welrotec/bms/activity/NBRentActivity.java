/*
 * Drives the bike return step over a WebSocket to a gateway whose URL comes from the
 * bms.gateway.url system property or a local default. The return button builds a SendBackInfoNB
 * from the rent info passed in the intent and opens the socket, which sends that JSON as soon as
 * it opens. Replies without "result" that carry a trade id and time have their bike id and trade
 * sum copied into the same object and sent back. A reply containing "result" closes the socket,
 * and a result of 0 closes the screen. Only one client exists at a time, and closing always clears
 * the field so the next click builds a new one.
 */
package com.welrotec.bms.activity;

import com.alibaba.fastjson.JSON;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.welrotec.bms.R;
import com.welrotec.bms.model.RentBikeInfoNB;
import com.welrotec.bms.model.SendBackInfoNB;
import com.welrotec.bms.util.Logger;
import com.welrotec.bms.util.StringUtil;
import com.welrotec.bms.widget.ToastUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class NBRentActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = NBRentActivity.class.getSimpleName();
    private TextView resultView;
    private RentBikeInfoNB rentInfo = null;
    private WebSocketClient webSocket = null;
    /**
     * Shared between the click handler, which creates it, and onMessage, which fills in the bike
     * id and trade sum before resending it.
     */
    private SendBackInfoNB sendBackInfo;

    private void connectSocket(String url, final String message) throws URISyntaxException {
        // When a client already exists the call does nothing, so repeated clicks during a session
        // neither reconnect nor resend the first message.
        if (webSocket == null) {
            webSocket = new WebSocketClient(new URI(url)) {
                @Override
                public void onMessage(String text) {
                    Logger.debug(LOG_TAG, "received:" + text);
                    SendBackInfoNB jsonResult = JSON.parseObject(text, SendBackInfoNB.class);
                    // The raw text is checked for "result" rather than the parsed field, so any
                    // message containing that word ends the session.
                    if (text.contains("result")) {
                        closeSocket();
                        if (jsonResult.result == 0) {
                            ToastUtils.showShort(context, "");
                            finish();
                        }
                    } else {
                        if (!StringUtil.isBlank(jsonResult.tradeId) && !StringUtil.isBlank(jsonResult.time)) {
                            sendBackInfo.bikeId = jsonResult.bikeId;
                            sendBackInfo.tradeSum = jsonResult.tradeSum;
                            sendMessage(JSON.toJSONString(sendBackInfo));
                        }
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshakeData) {
                    Logger.debug(LOG_TAG, "opened connection");
                    sendMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Logger.debug(LOG_TAG, "Connection closed by " + (remote ? "remote peer" : "") + ", info=" + reason);
                    closeSocket();
                }

                @Override
                public void onError(Exception e) {
                    Logger.debug(LOG_TAG, "error:" + e);
                }
            };
            // The connection is started from a new thread so the caller returns right away; the
            // first message goes out only from onOpen.
            startConnectThread();
        }
    }

    private void sendMessage(String message) {
        webSocket.send(message);
    }

    private void startConnectThread() {
        new Thread() {
            @Override
            public void run() {
                webSocket.connect();
            }
        }.start();
    }

    private void closeSocket() {
        try {
            webSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so a failing close still lets connectSocket create a fresh
            // client; onClose also calls this method.
            webSocket = null;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        resultView = (TextView) findViewById(R.id.nbrent_result);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The success text appears only when rent info was passed in and its result is 0;
        // otherwise the view keeps its layout text.
        if (rentInfo != null && rentInfo.result == 0) {
            resultView.setText("您已经成功租车，请取车\n还车");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.nbrent_sendback_bike_btn:
                sendBackInfo = new SendBackInfoNB();
                sendBackInfo.stationCode = rentInfo.stationCode;
                sendBackInfo.lockId = rentInfo.lockId;
                try {
                    connectSocket(System.getProperty("bms.gateway.url", "ws://127.0.0.1:2016/gateway"), JSON.toJSONString(sendBackInfo));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rentInfo = (RentBikeInfoNB) getIntent().getSerializableExtra("rentInfoNB");
        setContentView(R.layout.activity_nbrent);
        init();
    }
}
