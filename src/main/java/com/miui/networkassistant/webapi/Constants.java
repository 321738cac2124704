/*
 * Shared constants for the network assistant's web API client: result-code strings, endpoint URLs
 * and the JSON field names used in requests and responses. Every endpoint URL is the private
 * server root joined to a fixed path, so changing the root moves every endpoint at once. Request
 * keys and URLs are package-private and used only inside this package. Response keys, return codes
 * and status codes are public, so code in other packages can read parsed server replies. Several
 * request and response keys share the same string (for example "phonenum", "productid", "seqid",
 * "zipcode"), so one JSON field name serves both directions.
 */
package com.miui.networkassistant.webapi;

public class Constants {
	/**
	 * Return codes are strings, not numbers, so they must be compared as strings (for example
	 * "0".equals(code)) and not parsed as integers.
	 */
	public static final String RETURN_CODE_OK = "0";
	public static final String RETURN_CODE_SERVICE_NOTAVAILABLE = "1";
	public static final String RETURN_CODE_OPERATE_FAIL = "3";
	public static final String RETURN_CODE_NOTSUPPORT = "2";
	/**
	 * The feature codes reuse the general code values: "0" means both OK and feature online, and
	 * "1" means both service unavailable and feature not online. A bare code therefore only makes
	 * sense together with the endpoint that returned it.
	 */
	public static final String RETURN_CODE_FEATURE_ONLINE = "0";
	public static final String RETURN_CODE_FEATURE_NOT_ONLINE = "1";
	/**
	 * Bytes in one mebibyte: 1024 * 1024 = 1048576. The product is computed as an int and then
	 * widened to long, which is exact because it stays far below the int limit.
	 */
	static final long MEGA = 1024 * 1024;
	
	//===================
	// URL & UUID
	//===================
	private static final String URL_SERVER_ROOT = "http://api.service.example";

	/**
	 * The root and path are both compile-time constants, so the concatenation is folded into a
	 * single constant string.
	 */
	static final String URL_FLOW_QUERY_DATAUSAGE = URL_SERVER_ROOT + "/netassist/flow/queryflow";
	/**
	 * Identifier for the leftover-flow API, kept next to the flow query URL.
	 */
	static final String UUID_API_LEFTFLOW = "YOUR_API_UUID";
	
	/**
	 * The order endpoints below cover the order flow: checking support, sending a captcha, listing
	 * products, placing an order, checking its result and listing past orders.
	 */
	static final String URL_ORDER_CHECK_PURCHASE_ONLINE = URL_SERVER_ROOT + "/netassist/order/supportfloworder";
	
	static final String URL_ORDER_CHECK_PURCHASE_RESULT = URL_SERVER_ROOT + "/netassist/order/queryresult";
	
	static final String URL_ORDER_SEND_CAPTCHA = URL_SERVER_ROOT + "/netassist/order/sendcaptcha";

	static final String URL_ORDER_PRODUCTLIST = URL_SERVER_ROOT + "/netassist/order/productlistbymobile";
	
	static final String URL_ORDER_PURCHASE = URL_SERVER_ROOT + "/netassist/order/orderproductbytoken";

	static final String URL_ORDER_HISTORY = URL_SERVER_ROOT + "/netassist/order/queryorderlist";
	
	/**
	 * Endpoints for the traffic-saving feature: whether it is enabled, and its whitelist.
	 */
	static final String URL_OPERA_TRAFFIC_SAVING_ENABLE = URL_SERVER_ROOT + "/netassist/opera/supportoperamax";
	static final String URL_OPERA_TRAFFIC_SAVING_WHITELIST = URL_SERVER_ROOT + "/netassist/opera/querywhitelist";

	//====================
	// HTTP PARAMETERS
	//    APP <==> Server
	//====================

	//-------------------
	// APP <==> Server
	//-------------------
	// key
	static final String JSON_KEY_APP_PCODE = "pcode";
	/**
	 * Field names the app writes into request bodies.
	 */
	static final String JSON_KEY_APP_IMEI = "imei";
	static final String JSON_KEY_APP_IMSI = "imsi";
	static final String JSON_KEY_APP_ZIPCODE = "zipcode";
	static final String JSON_KEY_APP_CHANNELCODE = "channelcode";
	static final String JSON_KEY_APP_PHONENUM = "phonenum";
	static final String JSON_KEY_APP_LIMIT = "limit";
	static final String JSON_KEY_APP_CURRENTPAGE = "currentpage";
	static final String JSON_KEY_APP_OPERTYPE = "sptype";
	static final String JSON_KEY_APP_AREAID = "areaid";
	static final String JSON_KEY_APP_TYPE = "type";
	static final String JSON_KEY_APP_PRODUCTID = "productid";
	static final String JSON_KEY_APP_EFFECTTYPE = "effecttype";
	static final String JSON_KEY_APP_SEQID = "seqid";
	
	// json key returned by server
	public static final String JSON_KEY_RET_TOTALFLOW = "totalflow";
	/**
	 * Field names read from server responses. They are public so parsers outside this package can
	 * use them.
	 */
	public static final String JSON_KEY_RET_USEDFLOW = "usedflow";
	public static final String JSON_KEY_RET_CODE = "code";
	public static final String JSON_KEY_RET_DESC = "desc";
	public static final String JSON_KEY_RET_OLDAGE = "oldage";
	public static final String JSON_KEY_RET_PHONENUM = "phonenum";
	public static final String JSON_KEY_RET_BACKMODE = "backmode";
	public static final String JSON_KEY_RET_STATUS = "status";
	public static final String JSON_KEY_RET_TITLE = "title";
	public static final String JSON_KEY_RET_INFO = "info";
	
	public static final String JSON_KEY_RET_LEFTFLOW = "leftflow";
	public static final String JSON_KEY_RET_CHANNELCODE = "channelcode";
	
	public static final String JSON_KEY_RET_PRODUCTINFO = "productinfo";
	public static final String JSON_KEY_RET_WARRANTYTIME = "warrantytime";
	
	public static final String JSON_KEY_RET_TYPELIST = "typelist";
	public static final String JSON_KEY_RET_TYPENAME = "typename";
	public static final String JSON_KEY_RET_PRODUCTTYPE = "producttype";
	public static final String JSON_KEY_RET_ORDERLIST = "orderlist";
	
	public static final String JSON_KEY_RET_PRODUCTNAME = "productname";
	public static final String JSON_KEY_RET_PRODUCTPRICE = "productprice";
	public static final String JSON_KEY_RET_PRODUCTTIME = "producttime";
	public static final String JSON_KEY_RET_PRODUCTID = "productid";
	public static final String JSON_KEY_RET_EFFECTTYPE = "effecttype";
	public static final String JSON_KEY_RET_PARAM = "param";
	
	public static final String JSON_KEY_RET_ORDERNOTE = "ordernote";
	public static final String JSON_KEY_RET_TARGETURL = "targeturl";
	
	public static final String JSON_KEY_RET_IDLEON = "idleon";
	public static final String JSON_KEY_RET_IDLETOTAL = "idletotal";
	public static final String JSON_KEY_RET_IDLELEFT = "idleleft";
	
	/**
	 * Counts that go with the whitepkgs and whitehosts lists below.
	 */
	public static final String JSON_KEY_RET_WHITEPKGSTOTAL = "whitepkgstotal";
	public static final String JSON_KEY_RET_WHITEHOSTSTOTAL = "whitehoststotal";
	
	public static final String JSON_KEY_RET_WHITEPKGS = "whitepkgs";
	public static final String JSON_KEY_RET_WHITEHOSTS = "whitehosts";
	
	public static final String JSON_KEY_RET_ZIPCODE = "zipcode";
	public static final String JSON_KEY_RET_MSGCODE = "msgcode";
	public static final String JSON_KEY_RET_MSGNUM = "msgnum";
	public static final String JSON_KEY_RET_IDENTIFY = "identify";
	public static final String JSON_KEY_RET_CPU = "cpu";
	public static final String JSON_KEY_RET_GPUMODEL = "cpumodel";
	public static final String JSON_KEY_RET_CPUMODEL = "cpumodel";
	public static final String JSON_KEY_RET_SEQID = "seqid";
	public static final String JSON_KEY_RET_SP = "sp";

	/**
	 * Values of the status field that pick an ordering mode. They reuse "0" to "3", so they only
	 * have meaning when read from that field.
	 */
	public static final String JSON_KEY_RET_STATUS_CODE_WEBORDER_WITHCHPTCHA = "0";
	public static final String JSON_KEY_RET_STATUS_CODE_WEBORDER_NOCHPTCHA = "1";
	public static final String JSON_KEY_RET_STATUS_CODE_WEBLINK = "2";
	public static final String JSON_KEY_RET_STATUS_CODE_SMSORDER = "3";
	
}
