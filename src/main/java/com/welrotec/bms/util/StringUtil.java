package com.welrotec.bms.util;

/**
 * 
 * 处理字符串相关的工具类
 * 
 */
public class StringUtil {

	/**
	 * value不为空，且不空串，且不全是空格
	 * @param value
	 * @return value不为空(null)且不全是空格，那么返回true；否则返回false
	 */
	public static boolean isNotBlank(String value) {
		// trim() removes every char up to U+0020, so tabs and newlines also count as blank.
		return value != null && !value.trim().equals("");
	}

	/**
	 * value为空或空串; unlike isBlank, spaces count as content
	 * @param value
	 * @return value为null或长度为0时返回true
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * value为空，或空串，或全是空格
	 * @param value
	 * @return value为空(null)或全是空格，那么返回true；否则返回false
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().equals("");
	}

	/**
	 * 字符串切分为字符
	 * @param source
	 * @return
	 */
	public static String[] splitChars(String source) {
		char[] chars = source.toCharArray();
		String[] result = new String[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// Works per UTF-16 unit, so a surrogate pair becomes two entries.
			result[i] = String.valueOf(chars[i]);
		}

		return result;
	}

	/**
	 * 统计字符串中双字节字符个数
	 * @param str 需要统计的字符串
	 * @return
	 */
	public static int countWideChars(String str) {
		int wideCount = 0;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The byte cast keeps the low 8 bits and the char cast sign-extends them. Only chars
			// 0-127 round-trip, so any char from 128 up counts as wide.
			if ((char) ((byte) chars[i]) != chars[i]) {
				wideCount++;
			}
		}
		return wideCount;
	}
	
	/**
	 * 得到字符串的字节长度
	 * @param str
	 * @return
	 */
	public static int getByteLength(String str) {
		if (str == null || "".equals(str)) {
			return 0;
		}
		// Wide chars count twice, e.g. "ab中" -> 3 + 1 = 4.
		return str.length() + countWideChars(str);
	}
}
