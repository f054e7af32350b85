package com.welrotec.bms.pay;

import android.text.TextUtils;

/**
 * The string Alipay's PayTask.pay returns, such as
 * "resultStatus={9000};memo={...};result={...}", read into its three parts. resultStatus is
 * "9000" on success, "8000" while the payment is being confirmed, "6001" when the user cancelled
 * and "6002" on a network error. A part that is missing reads as null.
 */
public class PayResult {
    private final String rawResult;
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
        parseResult();
    }

    /**
     * Reads the raw string again. The parts are split only at a ";" that starts the next
     * "key={", so a ";" inside a value (the signed result often has some) stays in it.
     */
    public void parseResult() {
        resultStatus = null;
        result = null;
        memo = null;
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";(?=\\w+=\\{)")) {
            int open = part.indexOf("={");
            int close = part.lastIndexOf('}');
            if (open <= 0 || close < open + 2) {
                continue;
            }
            String key = part.substring(0, open).trim();
            String value = part.substring(open + 2, close);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
