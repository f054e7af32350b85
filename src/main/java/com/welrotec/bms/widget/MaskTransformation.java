package com.welrotec.bms.widget;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the typed letters in capitals while the text itself keeps what was typed. The fields
 * using it (bike serials, lock numbers, ID numbers) are upper-cased in code when they are read,
 * so what the user sees is what is sent.
 */
public class MaskTransformation extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
