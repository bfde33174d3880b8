/*
 * Holds the app's settings as public static strings: partner and SMS credentials, and for each
 * SOAP service its namespace, method names, SOAP actions and endpoint, plus URLs for other HTTP
 * services. None of the fields is final, so any code can reassign them. The derived actions are
 * built once from their namespace when the class loads, so changing a namespace later leaves them
 * as they are.
 */
package com.welvarix.icecream;

public class Variables {

	public static String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * USERNAME and PASSWORD go into the SOAP Authenticator header and into the identification page
	 * URL; CAMPAIGNCODE is sent with the authorization and coupon requests and in that URL.
	 */
	public static String USERNAME = "YOUR_PARTNER_USERNAME";
	public static String PASSWORD = "YOUR_PARTNER_PASSWORD";
	public static String CAMPAIGNCODE = "YOUR_CAMPAIGN_CODE";
	
	
	public static String SMS_USERNAME = "YOUR_SMS_USERNAME";
	public static String SMS_PASSWORD = "YOUR_SMS_PASSWORD";
	public static String SMS_SERVICE_ID = "YOUR_SMS_SERVICE_ID";
	
	// SMS API Details 
	public static String SMS_NAMESPACE = "http://www.72130.se/";
	public static String SMS_METHOD = "SendPremiumSMS";
	public static String SMS_SOAP_ACTION = SMS_NAMESPACE + SMS_METHOD;
	public static String SMS_SOAP_URL = "http://www.72130.se/WebSerivce/BRMSMSService.asmx";
	
	// Charging API Details
	public static String CHARGING_NAMESPACE = "http://www.kupong.se/services/";
	
	// Authentication Token
	public static String CHARGING_AUTHENTICATION_METHOD = "GetAuthorizationCode";
	/**
	 * PayByWAPWebActivity.authorizationAPI uses this action with the CHARGINGWAP endpoint; its
	 * text matches CHARGINGWAP_GETAUTHORIZATIONCODE_SOAP_ACTION.
	 */
	public static String CHARGING_AUTHENTICATION_SOAP_ACTION = CHARGING_NAMESPACE + CHARGING_AUTHENTICATION_METHOD;
	public static String CHARGING_SOAP_URL = "https://www.kupong.se/Services/ChargingAPI10.asmx";
	
	// Charging
	public static String CHARGING_CHARGE_METHOD = "Charge";
	/**
	 * chargeAPI uses this action as well; it equals CHARGINGWAP_CHARGE_SOAP_ACTION because both
	 * namespaces hold the same text.
	 */
	public static String CHARGING_CHARGE_SOAP_ACTION = CHARGING_NAMESPACE + CHARGING_CHARGE_METHOD;
	
	// Coupon API Details
	public static String COUPON_NAMESPACE = "http://www.kupong.se/services/";
	
	public static String COUPON_LIST_SOAP_ACTION = COUPON_NAMESPACE + "ListCoupons";;
	public static String COUPON_LIST_METHOD = "ListCoupons";
	
	public static String COUPON_GET_COUPON_SOAP_ACTION = COUPON_NAMESPACE + "GetCoupon";;
	public static String COUPON_GET_COUPON_METHOD = "GetCoupon";
	/**
	 * Endpoint for the GetCoupon call made by couponResult.
	 */
	public static String COUPON_SOAP_URL = "https://www.kupong.se/Services/CouponAPI18.asmx?WSDL";
	
	// WAps Autorization
	public static String CHARGINGWAP_SOAP_URL = "https://www.kupong.se/services/chargingapi11.asmx";
	
	public static String CHARGINGWAP_NAMESPACE = "http://www.kupong.se/services/";
	
	public static String CHARGINGWAP_CHARGE_SOAP_ACTION = CHARGINGWAP_NAMESPACE +"Charge";
	public static String  CHARGINGWAP_CHARGE_METHOD = "Charge"; 
	
	public static String CHARGINGWAP_GETAUTHORIZATIONCODE_SOAP_ACTION = CHARGINGWAP_NAMESPACE +"GetAuthorizationCode";
	public static String  CHARGINGWAP_GETAUTHORIZATIONCODE_METHOD = "GetAuthorizationCode";

    public static String BLOG_JSON = "http://api.partner.example/3/rss.getItemData?itemId=66";
    
    // Unicorn API
    public static String UNICORN_DOMAIN = "http://api.payments.example/";
    public static String CREATE_ORDER_URL = "createOrder";
    public static String COUPON_ID_REQUEST_PARAM_NAME = "couponID";
    public static String CHECK_ORDER_URL = "checkOrder";
    public static String CODE_REQUEST_PARAM_NAME = "code";
    
}
