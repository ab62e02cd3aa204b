/*
 * Static helpers that test a string's shape (email, phone number, blankness, letters and digits)
 * and shorten text to a maximum length.
 */
package com.mimerel.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	//字符串是否是邮箱
	public static boolean isEmailAddress(String strEmail)
	{
		// Only checks for an "@", so "a@" passes and "a.b.c" fails.
		if(strEmail==null)
			return false;
		else
			return strEmail.contains("@");
	}
	
	//字符串是否为指定号段的11位手机号码
	public static boolean isTelphone(String strPhone)
	{
		// A three-digit prefix plus eight digits: "13412345678" matches, but "15212345678" does
		// not because 152 is not listed. A null strPhone throws NullPointerException.
		String checkphone = "^(13[456789]|15[08917]|188|187)\\d{8}$";
		Pattern regexphone = Pattern.compile(checkphone);
		Matcher matcherphone = regexphone.matcher(strPhone);
		boolean isMatchedPhone = matcherphone.matches();
		// Also prints the result to standard output on every call.
		System.out.println(isMatchedPhone);
		return isMatchedPhone;
		
	}
		

	/**
	 * 字符串是否为空白 空白的定义如下： <br>
	 * 1、为null <br>
	 * 2、为不可见字符（如空格）<br>
	 * 3、""<br>
	 * 
	 * @param str
	 * @return 若为空白，则返回true
	 */
	public static boolean isBlank(String str) {
		// trim() strips only characters up to U+0020, so "\t " counts as blank but a full-width
		// space U+3000 does not.
		if (str == null || (str != null && str.trim().equals(""))) {
			return true;
		}
		return false;
	}

	//空白时返回""，否则返回原字符串
	public static String getStringValue(String str) {
		if (str == null || (str != null && str.trim().equals(""))) {
			return "";
		}
		return str;
	}

	/**
	 * 字符串是否非空白 <br>
	 * 空白的定义如下： <br>
	 * 1、不为null <br>
	 * 2、不为不可见字符（如空格）<br>
	 * 3、不为""<br>
	 * 
	 * @param str
	 * @return 若非空白，则返回true
	 */
	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 字符串是否为空
	 * 
	 * @param str
	 * @return 若为空指针，则返回true
	 */
	public static boolean isNullPointer(String str) {
		if (str == null)
			return true;
		else
			return false;
	}

	/**
	 * 字符串是否由字母和数字组成
	 * 
	 * @return 若由字母和数字组成，则返回true
	 */

	public static boolean isLetterOrDigit(String str) {
		boolean result = false;
		// An empty string has no characters to reject, so it returns true, while null throws.
		// Character.isLetterOrDigit also accepts non-Latin letters such as CJK.
		for (char aChar : str.toCharArray()) {
			if (!Character.isLetterOrDigit(aChar))
				return result;
		}
		result = true;
		return result;
	}
	
	/**
	 *	字符截取，超出maxLength时截断并追加"..."
	 * @param str
	 * @return
	 */
	public static String cutStr(String str, int maxLength)
	{
		// "abcdef" with maxLength 3 gives "abc...", so the result can be three characters longer
		// than maxLength. A negative maxLength makes substring throw.
		if(str.length() > maxLength)
			str = str.substring(0, maxLength)+"...";
		return str;
	}
	
}
