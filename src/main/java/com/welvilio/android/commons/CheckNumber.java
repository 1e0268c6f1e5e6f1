/*
 * Regular-expression checks for user input: any CJK character, 11-digit numbers starting with 1
 * then 3–9, email-like addresses, and all-digit strings.
 */
package com.welvilio.android.commons;

import java.util.regex.Pattern;

public class CheckNumber {
	/**
	 * 是否含有中文
	 */
	public static boolean isChinese(String str) {
		// find() succeeds on any single character in the range, so "abc中" is true.
		return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
	}

	/**
	 * 是否为手机号码（11位，1开头）
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches() requires the whole string: 13800138000 passes, and 12345678901 fails on its
		// second digit.
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 是否为邮箱
	 */
	public static boolean isEmailNO(String email) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}

	/**
	 * 是否全为数字（如QQ号）
	 */
	public static boolean isNumber(String str) {
		return Pattern.matches("^\\d+$", str);
	}
}
