// Stand-in for Tencent XG push's XGPushBaseReceiver, not the real SDK: written from this app's
// calls only. A BroadcastReceiver: a broadcast with action
// "com.tencent.android.tpush.action.PUSH_MESSAGE" and string extras "title", "content" and
// "custom_content" (JSON text) is a pushed text message, handed to onTextMessage. The other
// callbacks are the SDK's answers to registration, tags and notifications, which the stand-in
// never makes. The callback names keep the SDK's spelling ("Notifaction").
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    private static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
