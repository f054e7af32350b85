// Stand-in for ShareSDK's WechatHandlerActivity, not the real SDK: written from this app's calls
// only. The activity WeChat starts with a message for the app: an intent with int extra
// "_wxapi_command_type" 3 asks for a message (onGetMessageFromWXReq), 4 shows one
// (onShowMessageFromWXReq; string extra "_wxappextendobject_extInfo", when present, makes it a
// WXAppExtendObject). It then finishes, having no screen of its own.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_EXT_INFO = "_wxappextendobject_extInfo";
    private static final int COMMAND_GET_MESSAGE = 3;
    private static final int COMMAND_SHOW_MESSAGE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        int command = intent.getIntExtra(EXTRA_COMMAND, 0);
        WXMediaMessage msg = new WXMediaMessage();
        String extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
        if (extInfo != null) {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = extInfo;
            msg.mediaObject = obj;
        }
        if (command == COMMAND_GET_MESSAGE) {
            onGetMessageFromWXReq(msg);
        } else if (command == COMMAND_SHOW_MESSAGE) {
            onShowMessageFromWXReq(msg);
        }
    }
}
