package com.welvarix.icecream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class PayByWAPWebActivity extends SherlockActivity {

	private WebView mWebView;

	/**
	 * Set to the activity in onCreate and then replaced by the base context; showError and the
	 * delivery Intent use that final value.
	 */
	Context context;
	
	private Coupon coupon;
	private CouponResult couponResult;
	
	private EditText phoneNumber;
	private EditText smsCode;
	
	/**
	 * 0 means no pending error; the background tasks set one of the three codes below, and
	 * showError shows the matching message and clears it.
	 */
	private int errorCode;
	static int NETWORK_UNREACHABLE = 1;
	static int PHONENUMBER_ERROR = 2;
	static int INVALID_CODE = 3;
	/**
	 * Authorization code copied from auth in RunAuthorizationTask.onPostExecute and sent as
	 * authorizationCode by chargeAPI.
	 */
	private String chargingCode;
	
	/**
	 * authCharging holds the parsed Charge reply and auth the parsed GetAuthorizationCode reply;
	 * both are read by the same parseAuthorization method.
	 */
	Authorization  authCharging;
	Authorization  auth;

	public static String TAG = "Friend";
	User friend;
	
	private ListView list;
	Facebook facebook ;
	IceCreamApp iceCreamApp;

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, otherwise the platform
		// throws, so this comes before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.paybywap_webview_activity);
		setSupportProgressBarIndeterminateVisibility(false);
		
		iceCreamApp = (IceCreamApp) getApplicationContext();
		// The shared IceCreamApp is initialized only once; later activities see isInit() true and
		// skip this step.
		if (!iceCreamApp.isInit()){
			InitApplication initApp = new InitApplication();
			initApp.init(iceCreamApp, getApplicationContext());
		}
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// tryAgain, called at the end of onCreate, reads the coupon's id, so the launching Intent
		// is expected to carry a coupon.
		friend = extras.getParcelable("friend");
		
		coupon = extras.getParcelable("coupon");
		
		context = this;
		if (coupon != null){
			// The coupon value is divided by 100 in integer math, so a value of "2550" shows as
			// 25kr; parseInt throws on non-numeric text.
			setTitle(getResources().getString(R.string.pay) + " " + Integer.parseInt(coupon.getValue())/100 + "kr");
		}

		mWebView = (WebView) findViewById(R.id.webview);
		
		context = this.getBaseContext();
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
	
		mWebView.setHorizontalScrollbarOverlay(false);
		// Shows the indeterminate spinner on every progress step and hides it once the page
		// reports 100 percent.
		mWebView.setWebChromeClient(new WebChromeClient() {
			   public void onProgressChanged(WebView view, int progress) {
			     PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			     if(progress == 100) {
			    	 PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			     }
			   }
			});
	
		mWebView.setWebViewClient(new HelloWebViewClient());
	
		// Loads the identification page right away; the failure dialog's retry button calls the
		// same method again.
		tryAgain();
    }

	public void tryAgain(){
		
		// The page gets the coupon id, partner credentials and campaign code as query parameters,
		// plus a returnurl that HelloWebViewClient watches for to learn the outcome.
		String url = "https://kupong.se/shop/Identification/Identify.aspx?partnerCouponId=" + coupon.getCouponId() + "&partnerUsername=" + Variables.USERNAME + 
				"&partnerPassword=" + Variables.PASSWORD + "&campaignCode=" + Variables.CAMPAIGNCODE + "&returnurl=app://gbglass";
		// Logs the URL with the password parameter replaced by asterisks.
		Log.e(TAG, "URL: " + url.replace("partnerPassword=" + Variables.PASSWORD, "partnerPassword=***"));
		mWebView.loadUrl(url);
		
	}

	/**
	 * Copies nine named properties of a GetCoupon reply into a new CouponResult; RunChargingTask
	 * calls it on its background thread.
	 */
	public void parse(SoapObject resultsRequestSOAP){
		couponResult = new CouponResult();
		couponResult.setCouponCode(resultsRequestSOAP.getProperty("CouponCode").toString());
		couponResult.setCouponWapLink(resultsRequestSOAP.getProperty("CouponWapLink").toString());
		couponResult.setCouponName(resultsRequestSOAP.getProperty("CouponName").toString());
		couponResult.setCouponValue(resultsRequestSOAP.getProperty("CouponValue").toString());
		couponResult.setCouponValueText(resultsRequestSOAP.getProperty("CouponValueText").toString());
		couponResult.setValidFrom(resultsRequestSOAP.getProperty("ValidFrom").toString());
		couponResult.setValidTo(resultsRequestSOAP.getProperty("ValidTo").toString());
		couponResult.setStatusCode(resultsRequestSOAP.getProperty("StatusCode").toString());
		couponResult.setStatusText(resultsRequestSOAP.getProperty("StatusText").toString());
      
	}
	
	/**
	 * Calls GetCoupon for the current coupon and returns the reply object. After any exception,
	 * including a reply that is not a SoapObject, it returns null and sets errorCode to
	 * NETWORK_UNREACHABLE.
	 */
	public SoapObject couponResult(){
		SoapObject resultsRequestSOAP = null;
		 
	    SoapObject request = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);
		 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		 // Makes ksoap2 follow the serialization conventions of a .NET service.
		 envelope.dotNet = true;
		 envelope.setOutputSoapObject(request);

		 // Every SOAP call in this class attaches the Authenticator header built by
		 // buildAuthenticate.
		 envelope.headerOut = new Element[1];
		 envelope.headerOut[0] = buildAuthenticate();
			
		  // Create the SOAP body.
		 SoapObject request2 = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);
		 request2.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
		 // A fixed destination address is sent here, not the number entered in phoneNumber.
		 request2.addProperty("destinationAddress", "46700000000");
		 request2.addProperty("partnerInternalValue", "examplepartner"); 
		 request2.addProperty("partnercouponId", coupon.getCouponId()); 
		 
		 // The body that goes out is request2; it replaces the request set through
		 // setOutputSoapObject above.
		 envelope.bodyOut = request2;
		 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.COUPON_SOAP_URL);
		 androidHttpTransport.debug = true;
		 try {
		        androidHttpTransport.call(Variables.COUPON_GET_COUPON_SOAP_ACTION, envelope, null);
		        resultsRequestSOAP = (SoapObject) envelope.getResponse();
				} catch (Exception e) {
					  errorCode = NETWORK_UNREACHABLE;
					e.printStackTrace();
				}
		
		 return resultsRequestSOAP;

	}
	
	// SOAP header carrying the partner credentials
	private Element buildAuthenticate(){

		// Builds an Authenticator element in the coupon namespace with UserName and Password
		// children. The charging calls reuse it; Variables gives the charging namespace the same
		// text.
		Element header = new Element();
	    // createElement on a blank Element serves only as a factory, and the returned element
	    // takes its place.
	    header = header.createElement(Variables.COUPON_NAMESPACE, "Authenticator");
	    
	    Element username = header.createElement(Variables.COUPON_NAMESPACE, "UserName");
	    username.addChild(Node.TEXT, Variables.USERNAME);
	    header.addChild(Node.ELEMENT, username);
	    
	    Element password = header.createElement(Variables.COUPON_NAMESPACE, "Password");
	    password.addChild(Node.TEXT, Variables.PASSWORD);
	    header.addChild(Node.ELEMENT, password);
	    
	    return header;	     
	}
	
	/**
	 * Button handler: saves the entered number in preferences, then starts RunAuthorizationTask,
	 * whose success starts charging through actionCharge.
	 */
	public void actionAuthorization(View view) {
		
		CustomPreferenceManager pref = new CustomPreferenceManager(this.getBaseContext());
		pref.setPhone(phoneNumber.getText().toString());
		RunAuthorizationTask  authorizationTask = new RunAuthorizationTask();
		authorizationTask.execute();
	}

	/**
	 * Called from RunAuthorizationTask.onPostExecute on the UI thread, where AsyncTask.execute
	 * must be called.
	 */
	public void actionCharge() {
		RunChargingTask chargingTask = new RunChargingTask();
		chargingTask.execute();
	}

	 /**
	  * Sends Charge with the code in chargingCode and returns the primitive reply, which
	  * RunChargingTask parses as XML text. Any exception, including a reply that is not a
	  * SoapPrimitive, yields null and NETWORK_UNREACHABLE.
	  */
	 public SoapPrimitive chargeAPI(){
		  SoapPrimitive resultsRequestSOAP = null;
		 
		  SoapObject request = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_CHARGE_METHOD);
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		  envelope.dotNet = true;
		  envelope.setOutputSoapObject(request);
		 
		  envelope.headerOut = new Element[1];
		  envelope.headerOut[0] = buildAuthenticate();
			
		  // Create the SOAP body.
		  SoapObject request2 = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_CHARGE_METHOD);
		  // The prefix 46 is put before the typed digits, so "700000000" is sent as "46700000000".
		  request2.addProperty("msisdn", "46" + phoneNumber.getText().toString());
		  request2.addProperty("authorizationCode", chargingCode);
		  request2.addProperty("partnerInternalValue", "examplepartner"); 
		  
		  envelope.bodyOut = request2;
		 
		  HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGINGWAP_SOAP_URL);
		  androidHttpTransport.debug = true;
		  try {
		        androidHttpTransport.call(Variables.CHARGING_CHARGE_SOAP_ACTION, envelope, null);
		        resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
			    Log.e(TAG, "Response: "+resultsRequestSOAP.toString());
			    
				} catch (Exception e) {
					errorCode=NETWORK_UNREACHABLE;
				}
		
		  return resultsRequestSOAP;
 	}
	 
	/**
	 * Requests an authorization code for the entered number and coupon and follows the same
	 * null/NETWORK_UNREACHABLE rule as chargeAPI. Its SOAP action comes from a CHARGING_ constant
	 * whose namespace text equals the CHARGINGWAP_ one.
	 */
	public SoapPrimitive authorizationAPI(){
		 SoapPrimitive resultsRequestSOAP  = null;
		 
		  SoapObject request = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_GETAUTHORIZATIONCODE_METHOD);
		  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		  envelope.dotNet = true;
		  envelope.setOutputSoapObject(request);
		 
		  envelope.headerOut = new Element[1];
		  envelope.headerOut[0] = buildAuthenticate();
			
		  // Create the SOAP body.
		  SoapObject request2 = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_GETAUTHORIZATIONCODE_METHOD);
		 
		  request2.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
		  request2.addProperty("msisdn", "46" + phoneNumber.getText().toString());
		  request2.addProperty("partnerInternalValue", "examplepartner"); 
		  request2.addProperty("couponId", coupon.getCouponId()); 

		 envelope.bodyOut = request2;
		 
		 HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGINGWAP_SOAP_URL);
		 androidHttpTransport.debug = true;
		 try {
		        androidHttpTransport.call(Variables.CHARGING_AUTHENTICATION_SOAP_ACTION, envelope, null);
		        resultsRequestSOAP = (SoapPrimitive) envelope.getResponse();
			    Log.e(TAG, "Response: "+resultsRequestSOAP.toString());
			    
				} catch (Exception e) {
				  errorCode = NETWORK_UNREACHABLE;
				    Log.e(TAG, "Error: " + e.toString());
				}
		
		 return resultsRequestSOAP;
	}
	
	
	@SuppressWarnings("deprecation")
	public void showError(){
		String errorMsg = "";
		
		
		// Any other code leaves the message as first set; the toast shows either way, and
		// errorCode returns to 0 so a later onPostExecute does not show it again.
		if (errorCode == NETWORK_UNREACHABLE){
			errorMsg = context.getResources().getString(R.string.network_unreachable);
		}else if (errorCode == PHONENUMBER_ERROR){
			errorMsg = context.getResources().getString(R.string.err_phonenumber);
		}else if (errorCode == INVALID_CODE){
			errorMsg = context.getResources().getString(R.string.err_smscode);
		}
		Toast t = Toast.makeText(context, errorMsg, Toast.LENGTH_LONG);
		t.show();
		errorCode = 0;
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	 /**
	  * Runs authorizationAPI off the UI thread; a reply that parses to an error Authorization
	  * means the number was rejected and is reported as PHONENUMBER_ERROR.
	  */
	 private class RunAuthorizationTask extends AsyncTask<Object, Object, Object> {

			@Override
			protected Object doInBackground(Object... params) {
				SoapPrimitive response = authorizationAPI();
				if (response != null){
					MyXmlPullParser xmlParser = new MyXmlPullParser();
					auth = xmlParser.parseAuthorization(response.toString());
					if (auth.isError()){
						errorCode = PHONENUMBER_ERROR;
					}
				}else{
					errorCode = NETWORK_UNREACHABLE;
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Object result) {
				PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(false);
				// On success the authorization code goes to the charge step; otherwise any pending
				// error is shown.
				if (auth != null && !auth.isError()){
					chargingCode = auth.getAuthorizationCode();
					actionCharge();
				}else if (errorCode > 0){
					showError();
				}
			} 
	 }
	 
	 /**
	  * Charges, then fetches the coupon, then stores it through parse, each step only if the one
	  * before succeeded. A Charge reply that parses as an error sets INVALID_CODE.
	  */
	 private class RunChargingTask extends AsyncTask<Object, Object, Object> {

			@Override
			protected Object doInBackground(Object... params) {
				// auth was set by RunAuthorizationTask; checking it again here skips the charge
				// when it holds an error.
				if (!auth.isError()){
					SoapPrimitive re = chargeAPI();
					if (re != null){
						MyXmlPullParser xmlParser = new MyXmlPullParser();
						authCharging = xmlParser.parseAuthorization(re.toString());
						if (authCharging != null && ! authCharging.isError()){
							SoapObject resultsRequestSOAP = couponResult();
							if (resultsRequestSOAP != null){
								parse(resultsRequestSOAP);
							}
						}
					}else{
						errorCode = NETWORK_UNREACHABLE;
					}
					if (authCharging != null && authCharging.isError()){
						errorCode = INVALID_CODE;
					}
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Object result) {
				PayByWAPWebActivity.this.setSupportProgressBarIndeterminateVisibility(false);
				
				// DeliveryActivity opens only when the charge succeeded and GetCoupon gave a
				// coupon code. Errors are shown separately afterwards, so a failed GetCoupon call
				// shows the network message.
				if (authCharging != null && ! authCharging.isError()){
					if (couponResult != null){
						if (couponResult.getCouponCode() != null){
							Intent goDelivery = new Intent(context, DeliveryActivity.class);
							goDelivery.putExtra("friend", friend);
							goDelivery.putExtra("coupon", coupon);
							goDelivery.putExtra("coupon_result", couponResult);

							
							startActivity(goDelivery);
						}
					}

				}
				if (errorCode > 0){
					showError();
				}
			} 
	 }
	 
	 
	/**
	 * Keeps all navigation inside the WebView and turns the partner's return address into dialogs.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e(TAG, "URL: " + url);

			// Only the return address with an IsError parameter is handled here; any other URL is
			// loaded in this same WebView.
			if (url.contains("app://gbglass?IsError")) {
				String message = "";
				
				// WAP Payment success
				if (url.contains("IsError=false")){
					message = "You have paid " + Integer.parseInt(coupon.getValue())/100 + " kr";
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PayByWAPWebActivity.this);
					  dlgAlert.setMessage(message);
					  dlgAlert.setTitle(getResources().getString(R.string.transaction_succ_title));
					  dlgAlert.setCancelable(false);
					  dlgAlert.setPositiveButton(getResources().getString(R.string.continue_msg),
					    new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) { 
					    	  PayByWAPWebActivity.this.finish();
					    	  iceCreamApp.setPaid(true);
					       }
					     });
				
					  dlgAlert.create().show();
				}else if (url.contains("IsError=true")){
					
					// No 3G Connection
					if (url.contains("Session%20in%20invalid%20state%20for%20operation")){
						message = getResources().getString(R.string.transaction_err_no_3g);	
					}
					// No WyWallet
					else if (url.contains("The%20subscriber%20is%20not%20registered")){
						message = getResources().getString(R.string.transaction_err_no_wywallet);
					}
					// No Funds
					else if (url.contains("The%20subscriber%20has%20insufficient%20funds%20for%20the%20requested%20transaction")){
						message = getResources().getString(R.string.transaction_err_no_fund);
					}

					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PayByWAPWebActivity.this);
					  dlgAlert.setMessage(message);
					  dlgAlert.setTitle(getResources().getString(R.string.wap_payment_failed));
					  dlgAlert.setCancelable(false);
					  // Retry reloads the identification page through tryAgain; Cancel closes the
					  // activity.
					  dlgAlert.setPositiveButton(getResources().getString(R.string.try_again),
					    new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) { 
					    	  tryAgain();
					       }
					     });
					  dlgAlert.setNegativeButton(getResources().getString(R.string.cancel),
							    new DialogInterface.OnClickListener() {
							      public void onClick(DialogInterface dialog, int which) { 
							    	  PayByWAPWebActivity.this.finish();
							       }
							     });
					  dlgAlert.create().show();
				}
		        
			} else {
				Log.e(TAG, "URL: " + url);
				view.loadUrl(url);
			}
			// Returning true tells the WebView the app handled the URL itself, and that includes
			// the loadUrl in the else branch.
			return true;
		}
	}
}
