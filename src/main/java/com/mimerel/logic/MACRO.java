/*
 * Shared constants: result codes, the SOAP endpoint and namespace, parameter key names, and
 * separators for joined strings. SPLIT_MARK is the regex \\|, so String.split breaks "a|b" into
 * "a" and "b" instead of splitting on every character as a bare "|" would.
 */
package com.mimerel.logic;

public class MACRO {

	/**
	 * These codes are 0 and 1. SoapAccessThread puts SoapHandlerBase's 1000 and 1001 into
	 * Message.arg1 instead, so compare each code only against its own class.
	 */
	public static final int EXECUTE_SUCCESS = 0;
	public static final int EXECUTE_FAIL = 1;

	public static final String ENDPOINT = "http://www.contacts-service.example/WebService/app.php";
	
	public static final String NAMESPACE = "urn:MimeRel";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String NAME = "name";
	public static final String ATTR_NAME = "attr_name";
	public static final String ATTR_ID = "attr_id";
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String NEW_LINE = "\n";
	public static final String PLATFORMID = "A0311";

	//QueryItem
	public static final String QueryItem_NUM = "QueryItem_Num";
	public static final String QueryItem_Name_ = "QueryItem_Name_";
	
	public static final String Fresh_Interface = "Fresh_Inteface";
	
	public static final String KEY_CONTACTER_ID = "contacter_id";
	public static final String KEY_CONTACTER_NAME = "contacter_name";
	
	//拼接字段的分隔符
	public static final String SPLIT_MARK = "\\|";
	
	public static final String READ_MESSAGE = "read_message";
	public static final String GROUP_AND_ATTR_STRING = "group_and_attr_string";
	
	public static final String GROUP_AND_ATTR_STRING_RES = "group_and_attr_string_ret";

	/**
	 * Plain ";" and "#" are not regex metacharacters, so unlike SPLIT_MARK they can go to
	 * String.split without escaping.
	 */
	public static final String SPLIT_LISTFRIEND_MARK = ";";
	public static final String SPLIT_LISTFRIEND_PERSON_MARK = "#"; 
}
