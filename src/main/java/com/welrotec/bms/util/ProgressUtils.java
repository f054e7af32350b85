package com.welrotec.bms.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * 进度框的显示与关闭, safe to call with a null dialog or in any state.
 */
public class ProgressUtils {

    /**
     * Shows the dialog unless it is already showing or its activity is finishing, where showing a
     * window would fail.
     */
    public static void show(Dialog dialog, Context context) {
        if (dialog == null || dialog.isShowing()) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
