/*
 * Shared constants: integer registration type codes, one registration type string, string keys for
 * stored identifiers, and package-private module and page names.
 */
package jp.co.evrevan.framework;

public class Define {	
	/**
	 * The codes are not one contiguous range (0, 1, 2, then 6), so compare exact values.
	 */
	public static final int REGIST_TYPE_OTHERS = 0;
	public static final int REGIST_TYPE_GAMECENTER = 1;
	public static final int REGIST_TYPE_GOOGLE = 2;
	public static final int REGIST_TYPE_GOOGLE_ACCOUNT = 6;
	public static final String REGIST_TYPE_GOOGLE_ACCOUNT_STR = "googleaccount";
	public static final String FRAMEWORK_KEY_UUID = "_app_uuid";
	public static final String FRAMEWORK_KEY_SHARED_UUID = "_uuid";
	/**
	 * Module and page names are package-private and used only within jp.co.evrevan.framework.
	 */
	static final String MODULE_LOGIN = "login";
	/**
	 * Module names and page names are separate sets of strings, and nothing here ties a page to a
	 * module.
	 */
	static final String MODULE_AUTH = "auth";
	static final String MODULE_PAYMENT = "payment";
	static final String PAGE_PAYMENT = "paymentgoogle";
	static final String PAGE_ISPURCHASE = "ispurchase";
	static final String PAGE_IS_REGISTED_HANDOVER_CODE = "isregistedhandover";
	static final String PAGE_UNREGIST_HANDOVER_CODE = "unregisthandovercode";
	static final String PAGE_REGIST_KEYWORD = "registkey";
	static final String PAGE_SERVERURL = "server";
	static final String PAGE_REGIST_UUID = "registuuid";
	static final String PAGE_ITEMLIST = "itemlist";
}
