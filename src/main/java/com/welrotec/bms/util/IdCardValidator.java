package com.welrotec.bms.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 居民身份证号码校验 (GB 11643-1999): 18 characters, a known province code, a real birth date
 * that is not in the future, and the ISO 7064 MOD 11-2 check character.
 */
public class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** Check character for each weighted sum mod 11. */
    private static final String CHECK_CHARS = "10X98765432";
    /** The first two digits: provinces, municipalities, Taiwan, Hong Kong, Macau and 91 (abroad). */
    private static final String PROVINCE_CODES = " 11 12 13 14 15 21 22 23 31 32 33 34 35 36 37 41 42 43 44 45 46 50 51 52"
            + " 53 54 61 62 63 64 65 71 81 82 91 ";

    /**
     * Returns "" when the number is valid, else the message to show. The number must already be
     * upper-cased (a final "x" is refused). A bad birth date is reported in the message, never
     * thrown; ParseException is declared for the caller's catch only.
     */
    public static String validateIdCard(String idCard) throws ParseException {
        if (idCard == null || idCard.length() != 18) {
            return "身份证号码长度应该为18位。";
        }
        if (!idCard.matches("\\d{17}[\\dX]")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X。";
        }
        if (!PROVINCE_CODES.contains(" " + idCard.substring(0, 2) + " ")) {
            return "身份证地区编码错误。";
        }
        if (!isValidBirthDate(idCard.substring(6, 14))) {
            return "身份证出生日期无效。";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CHARS.charAt(sum % 11) != idCard.charAt(17)) {
            return "身份证无效，不是合法的身份证号码。";
        }
        return "";
    }

    /** A real calendar date (yyyyMMdd) from 1900 up to today. */
    private static boolean isValidBirthDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date birth = format.parse(yyyyMMdd, position);
        if (birth == null || position.getIndex() != yyyyMMdd.length()) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birth);
        return calendar.get(Calendar.YEAR) >= 1900 && !birth.after(new Date());
    }
}
