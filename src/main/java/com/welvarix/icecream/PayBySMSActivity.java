/*
 * Pays for a coupon gift by SMS in two user-driven steps against SOAP services.
 * actionAuthorization sends the phone number, coupon and an SMS message template to the charging
 * service; actionCharge then sends the code the user entered and, if the charge succeeds, requests
 * the coupon and passes it, with the friend and coupon from the launching intent, to
 * DeliveryActivity. Each call runs in an AsyncTask whose background step writes the shared fields
 * auth, authCharging, couponResult and errorCode, and whose UI step reads them after it finishes.
 * errorCode holds one of the three static codes, or 0 for none, and showError reports and clears
 * it.
 */
package com.welvarix.icecream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.Authorization;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.CouponResult;
import com.welvarix.icecream.model.User;
import com.welvarix.icecream.utils.MyXmlPullParser;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class PayBySMSActivity extends SherlockActivity {
	/**
	 * Values stored in errorCode; anything above 0 means an error is waiting for showError.
	 */
	static int NETWORK_UNREACHABLE = 1;
	static int PHONENUMBER_ERROR = 2;
	static int INVALID_CODE = 3;
	Context context;
	private ListView list;
	
	IceCreamApp iceCreamApp;
	
	/**
	 * auth holds the authorization step's result and gates charging; authCharging holds the charge
	 * step's result.
	 */
	Authorization auth, authCharging;
	Facebook facebook;
	public static String TAG = "Friend";
	User friend;
	private Coupon coupon;
	private CouponResult couponResult;
	
	private int errorCode;
	
	private EditText smsCode, phoneNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as ActionBarSherlock needs.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paybysms_activity);
		setSupportProgressBarIndeterminateVisibility(false);
		iceCreamApp = (IceCreamApp) this.getApplicationContext();
		
		if(!iceCreamApp.isInit()) {
			InitApplication initApplication = new InitApplication();
			initApplication.init(iceCreamApp, this.getApplicationContext());
		}
		
		// get friend data
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Requires extras on the launching intent; coupon must be present for the title and both
		// requests that read it.
		friend = b.getParcelable("friend");
		coupon = b.getParcelable("coupon");
		
		context = this;
		
		if(coupon != null) {
			// The coupon value string is divided by 100 with integer division, so "12550" shows as
			// 125kr.
			this.setTitle(this.getResources().getString(R.string.pay) + " " + Integer.parseInt(coupon.getValue())/100 + "kr");
		}
		
		
		

		smsCode = (EditText) findViewById(R.id.smsCode);
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		
		// Replaces the activity with its base context; it is used for toasts, resources and
		// building intents.
		context = this.getBaseContext();
		
		auth = new Authorization();
		
		// The SIM number is set first and then overwritten by the number saved in
		// actionAuthorization, so the saved one wins.
		fillPhoneNumber();
		
		CustomPreferenceManager c = new CustomPreferenceManager(this.getBaseContext());
		phoneNumber.setText(c.getPhone());
		
		onCodeReturn();
	}
	
	
	public void onCodeReturn(){
	    Uri data = getIntent().getData();
	    // When opened from a URI ending in ?c=1234, 1234 goes into the code field; without a c
	    // parameter the field is set to null.
	    if (data != null) {
	        String scheme = data.getScheme();
	        if (scheme != null) {
	            String value = data.getQueryParameter("c");
	            smsCode.setText(value);
	        }
	    }
	}
	
	
	public void fillPhoneNumber() {
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string when the SIM does not expose the
		// number.
		String phone = tMgr.getLine1Number();
		phoneNumber.setText(phone);
	}
	
	
	public void parse(SoapObject couponObject){
		// Replaces couponResult; each property is read with toString, and a missing one makes
		// getProperty throw, which RunChargingTask catches.
		couponResult = new CouponResult();

		couponResult.setCouponCode(couponObject.getProperty("CouponCode").toString());
		couponResult.setCouponWapLink(couponObject.getProperty("CouponWapLink").toString());
		couponResult.setCouponName(couponObject.getProperty("CouponName").toString());
		couponResult.setCouponValue(couponObject.getProperty("CouponValue").toString());
		couponResult.setCouponValueText(couponObject.getProperty("CouponValueText").toString());
		couponResult.setValidFrom(couponObject.getProperty("ValidFrom").toString());
		couponResult.setValidTo(couponObject.getProperty("ValidTo").toString());
		couponResult.setStatusCode(couponObject.getProperty("StatusCode").toString());
		couponResult.setStatusText(couponObject.getProperty("StatusText").toString());			
	}

	public SoapObject couponResult() {
		SoapObject result = null;
		SoapObject request = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// Switches ksoap2 to its .NET compatible encoding, as all three requests here do.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		envelope.headerOut = new Element[1];
		// Each of the three calls carries the same Authenticator header from buildAuthenticate.
		envelope.headerOut[0] = buildAuthenticate();

		SoapObject sub = new SoapObject(Variables.COUPON_NAMESPACE,
				Variables.COUPON_GET_COUPON_METHOD);
		
		sub.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
		// The typed number only gets 46 prepended: "701234567" becomes "46701234567", and a number
		// already starting with 46 or 0 is sent as typed. The same rule holds in chargeAPI and
		// authorizationAPI.
		sub.addProperty("destinationAddress", "46" + phoneNumber.getText().toString());
		sub.addProperty("partnerInternalValue", "openratio");
		sub.addProperty("partnercouponId", coupon.getCouponId());

		// setOutputSoapObject put request in bodyOut; this replaces it with sub, so sub's
		// properties are what is sent.
		envelope.bodyOut = sub;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.COUPON_SOAP_URL);
		androidHttpTransport.debug = true;

		// Any failure, including a reply that is not a SoapObject, returns null and sets
		// NETWORK_UNREACHABLE.
		try {
			androidHttpTransport.call(Variables.COUPON_GET_COUPON_SOAP_ACTION,
					envelope, null);

			result = (SoapObject) envelope.getResponse();

		} catch (Exception e) {
			errorCode = NETWORK_UNREACHABLE;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds the Authenticator header with UserName and Password children from Variables, in the
	 * coupon namespace, for the charging calls as well.
	 */
	private Element buildAuthenticate() {
		// Authenticator
		Element h = new Element().createElement(Variables.COUPON_NAMESPACE,
				"Authenticator");
		
		Element username = new Element().createElement(Variables.COUPON_NAMESPACE,
				"UserName");
		
		username.addChild(Node.TEXT, Variables.USERNAME);
		h.addChild(Node.ELEMENT, username);

		Element pass = new Element().createElement(Variables.COUPON_NAMESPACE,
				"Password");
		
		pass.addChild(Node.TEXT, Variables.PASSWORD);
		h.addChild(Node.ELEMENT, pass);

		return h;
	}
	
	public void actionAuthorization(View v) {
		
		CustomPreferenceManager c = new CustomPreferenceManager(this.getBaseContext());
		// The number is saved before the request, so onCreate restores it next time even if
		// authorization fails.
		c.setPhone(phoneNumber.getText().toString());

		RunAuthorizationTask authorizationTask = new RunAuthorizationTask();
		authorizationTask.execute();
	}
	
	public void actionCharge(View v) {
		RunChargingTask chargingTask = new RunChargingTask();
		chargingTask.execute();
	}
	
	
	/**
	 * 
	 * 	Run Charging task
	 *
	 */
	private class RunChargingTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			// Nothing of an earlier purchase may be delivered again.
			authCharging = null;
			couponResult = null;
			// auth is the object from the last authorization task, or the one made in onCreate if
			// none has run.
			if(!auth.isError()) {
				SoapPrimitive result = chargeAPI();
				if(result != null) {
					MyXmlPullParser parser = new MyXmlPullParser();
					authCharging = parser.parseAuthorization(result.toString());
					if(authCharging != null && !authCharging.isError()) {
						// The coupon is requested only after a successful charge; couponResult()
						// sets NETWORK_UNREACHABLE itself when it returns null.
						SoapObject couponObject = couponResult();
						if(couponObject != null) {
							try {
								parse(couponObject);
							} catch (RuntimeException e) {
								// a reply that lacks a listed property is a failed call too
								couponResult = null;
								errorCode = NETWORK_UNREACHABLE;
							}
						}
					}
				} else {
					errorCode = NETWORK_UNREACHABLE;
				}
				
				
				// A rejected charge overrides any earlier code with INVALID_CODE.
				if(authCharging != null && authCharging.isError()) {
					errorCode = INVALID_CODE;
				}
			} else {
				// no code can be charged before the number is authorized
				errorCode = PHONENUMBER_ERROR;
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			setSupportProgressBarIndeterminateVisibility(false);
			
			// All four checks must pass to deliver; a successful charge without a parsed coupon
			// leaves the user here with whatever error was set.
			if(authCharging != null && !authCharging.isError() && couponResult != null && couponResult.getCouponCode() != null) {
				Intent i = new Intent(context, DeliveryActivity.class);
				i.putExtra("friend", friend);
				i.putExtra("coupon", coupon);
				i.putExtra("coupon_result", couponResult);
				startActivity(i);
				
			}
			
			// Checked after delivery starts too, so a pending code is still shown and cleared.
			if(errorCode > 0) {
				showError();
			} 
		}
	}	
	
	
	
	/**
	 * 
	 * 	Run Authorization task
	 *
	 */
	private class RunAuthorizationTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			SoapPrimitive result = authorizationAPI();
			
			if(result != null) {
				MyXmlPullParser parser = new MyXmlPullParser();
				// auth is replaced only when a reply arrived; on a network failure it keeps its
				// previous value.
				auth = parser.parseAuthorization(result.toString());
				if(auth.isError()) {
					errorCode = PHONENUMBER_ERROR;
				}
			} else {
				errorCode = NETWORK_UNREACHABLE;
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected void onPostExecute(Object o) {
			setSupportProgressBarIndeterminateVisibility(false);
			
			if(auth != null && !auth.isError()) {
				// success
				Toast toast = Toast.makeText(context, context.getResources().getString(R.string.succ_phonenumber), Toast.LENGTH_LONG);
				toast.show();
				
			} else {
				if(errorCode > 0) {
					showError();
				}
				
			}
		}
	}	
	
	public SoapPrimitive chargeAPI() {
		SoapPrimitive result = null;
		SoapObject request = new SoapObject(Variables.CHARGING_NAMESPACE, Variables.CHARGING_CHARGE_METHOD);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		envelope.headerOut = new Element[1];
		envelope.headerOut[0] = buildAuthenticate();

		SoapObject sub = new SoapObject(Variables.CHARGING_NAMESPACE, Variables.CHARGING_CHARGE_METHOD);
		
		// authorizationCode is the code field's text, possibly filled by onCodeReturn.
		sub.addProperty("msisdn", "46" + phoneNumber.getText().toString());
		sub.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
		sub.addProperty("authorizationCode", smsCode.getText().toString());
		sub.addProperty("partnerInternalValue", "openratio");
		
		
		envelope.bodyOut = sub;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGING_SOAP_URL);
		androidHttpTransport.debug = true;

		try {
			androidHttpTransport.call(Variables.CHARGING_CHARGE_SOAP_ACTION, envelope, null);

			// Charging replies are read as a SoapPrimitive whose string MyXmlPullParser turns into
			// an Authorization.
			result = (SoapPrimitive) envelope.getResponse();

		} catch (Exception e) {
			errorCode = NETWORK_UNREACHABLE;
		}
		return result;
	}
	
	
	

	public SoapPrimitive authorizationAPI() {
		SoapPrimitive result = null;
		SoapObject request = new SoapObject(Variables.CHARGING_NAMESPACE, Variables.CHARGING_AUTHENTICATION_METHOD);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;

		envelope.setOutputSoapObject(request);

		envelope.headerOut = new Element[1];
		envelope.headerOut[0] = buildAuthenticate();

		SoapObject sub = new SoapObject(Variables.CHARGING_NAMESPACE, Variables.CHARGING_AUTHENTICATION_METHOD);
		
		sub.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
		sub.addProperty("msisdn", "46" + phoneNumber.getText().toString());
		sub.addProperty("partnerInternalValue", "openratio");
		sub.addProperty("couponId", coupon.getCouponId());
		
		sub.addProperty("smsUsername", Variables.SMS_USERNAME);
		sub.addProperty("smsPassword", Variables.SMS_PASSWORD);
		sub.addProperty("smsApiId", Variables.SMS_SERVICE_ID);
		
		// With value "2000" and sms_charging text T, the template is "T 20 kr: {0}"; {0} is sent
		// as literal text.
		sub.addProperty("messageTemplate", context.getResources().getString(R.string.sms_charging) + " " + Integer.parseInt(coupon.getValue())/100 + " kr: {0}");
		
		envelope.bodyOut = sub;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGING_SOAP_URL);
		androidHttpTransport.debug = true;

		try {
			androidHttpTransport.call(Variables.CHARGING_AUTHENTICATION_SOAP_ACTION, envelope, null);

			result = (SoapPrimitive) envelope.getResponse();

		} catch (Exception e) {
			errorCode = NETWORK_UNREACHABLE;
		}
		return result;
	}
	
	
	/**
	 * Shows a toast for the current error code and resets it.
	 */
	public void showError() {
		String message = "";
		if(errorCode == NETWORK_UNREACHABLE) {
			message = context.getResources().getString(R.string.network_unreachable);
		} else if(errorCode == PHONENUMBER_ERROR) {
			message = context.getResources().getString(R.string.err_phonenumber);
		} else if(errorCode == INVALID_CODE) {
			message = context.getResources().getString(R.string.err_smscode);
		}

		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
		// Clearing the code keeps the next task's onPostExecute from showing the same error again.
		errorCode = 0;
	}
	
	
	@Override 
	public void onResume() {
		super.onResume();
	}	
	
}
