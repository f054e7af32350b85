// Stand-in for the Alipay SDK's PayTask, not the real SDK: written from this app's calls only. A
// billing stand-in: pay(orderInfo, showLoading) returns Alipay's result string
// "resultStatus={...};memo={...};result={...}". It answers UNPAID (resultStatus 4000, order not
// paid; 4001 for an empty order) unless a test has called setPaidForTest(true) (resultStatus
// 9000, the order echoed in result). No app code and no start command calls setPaidForTest; a
// test that does must set it back to false when done.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("PayTask: activity is null");
        }
    }

    /** For tests only: true makes every later Alipay payment answer paid (resultStatus 9000). */
    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (TextUtils.isEmpty(orderInfo)) {
            return "resultStatus={4001};memo={Alipay stand-in: empty order};result={}";
        }
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={4000};memo={Alipay stand-in: no payment was made};result={}";
    }
}
