// Stand-in for the WeChat SDK's WXAPIFactory and the WeChat app, not the real SDK: written from
// this app's calls only. A billing stand-in: sendReq(PayReq) with every field set answers, as
// WeChat does, by starting <package>.wxapi.WXPayEntryActivity (on the main looper after the
// call) with the pay response in the intent; that activity's handleIntent(intent, handler) gives
// the handler onResp(PayResp). The answer is UNPAID (errCode -1) unless a test has called
// setPaidForTest(true) (errCode 0). No app code and no start command calls setPaidForTest; a
// test that does must set it back to false when done.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {

    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final int COMMAND_PAY = 5;

    private static volatile boolean paid;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(context.getApplicationContext());
    }

    /** For tests only: true makes every later WeChat payment answer paid (errCode 0). */
    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    private static final class StandInApi implements IWXAPI {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());

        StandInApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq pay = (PayReq) req;
            // As WeChat does, a request with a missing field is refused and nothing is answered.
            String[] fields = {pay.appId, pay.partnerId, pay.prepayId, pay.packageValue,
                    pay.nonceStr, pay.timeStamp, pay.sign};
            for (String f : fields) {
                if (TextUtils.isEmpty(f)) {
                    return false;
                }
            }
            boolean answerPaid = paid;
            final Intent answer = new Intent();
            answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
            answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            answer.putExtra(EXTRA_COMMAND, COMMAND_PAY);
            answer.putExtra(EXTRA_ERR_CODE, answerPaid ? 0 : -1);
            answer.putExtra(EXTRA_ERR_STR, answerPaid ? "" : "WeChat stand-in: no payment was made");
            answer.putExtra(EXTRA_PREPAY_ID, pay.prepayId);
            handler.post(() -> context.startActivity(answer));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
            if (intent == null || eventHandler == null
                    || intent.getIntExtra(EXTRA_COMMAND, 0) != COMMAND_PAY) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            eventHandler.onResp(resp);
            return true;
        }
    }
}
