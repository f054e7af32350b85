/*
 * Handles requests that WeChat sends to this app through the ShareSDK handler base class. An app
 * message brings up this app's own launch screen, and a show-message request with an app-extend
 * payload shows that payload's text as a toast.
 */
package com.welrotec.bms.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    /**
     * 处理微信发出的向第三方应用请求app message
     * 此处仅打开本应用的启动页面
     */
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null) {
            // The launch intent comes from the package manager for this app's own package name, so
            // the same start screen opens as from the launcher.
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
        }
    }
    
    /**
     * 处理微信向第三方应用发起的消息
     * @param msg 微信传过来的消息，SDK将该消息封装在了该参数中
     * 
     * 若消息为应用扩展消息，则以Toast显示其中的扩展信息
     */
    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
