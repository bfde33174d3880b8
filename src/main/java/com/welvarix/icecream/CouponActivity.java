/*
 * Lets the user buy an ice cream coupon for a friend by calling a premium number and then
 * delivering a coupon link. onCreate reads the friend and coupon from the intent, shows the
 * coupon, and fetches the premium number and order code; the call button stays disabled until both
 * arrive. sendCoupon places the call and sets a flag, so onResume starts polling the order-check
 * URL; a success response supplies the link, which goes out by SMS or as a private wall post, then
 * a History row is saved. When the app's paid flag is set on resume, GetCouponCode fetches a
 * coupon over SOAP instead. Failures pass through the shared errorCode field to showError.
 */
package com.welvarix.icecream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.CouponResult;
import com.welvarix.icecream.model.History;
import com.welvarix.icecream.model.User;
import com.welvarix.icecream.utils.PostOnFacebookWallTask;
import com.welvarix.icecream.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class CouponActivity extends SherlockActivity {

	/**
	 * Logged in place of the message when an exception's getMessage returns null.
	 */
	static final String UNKNOWN_EXCEPTION_MESSAGE = "Unknown exception message";

	/**
	 * Values stored in errorCode and mapped by showError to a string resource; 0 means no error is
	 * pending.
	 */
	static int NETWORK_UNREACHABLE = 1;
	static int COUPON_DATA_ERROR = 2;
	static int PHONENUMBER_ERROR = 3;
	static int INVALID_CODE = 4;
	static int ORDER_NOT_PROCESSED = 5;
	static int SEND_SMS_ERROR = 6;
	static int FACEBOOK_POST_ERROR = 7;

	/**
	 * Each order-check response counts as one attempt, so at most five requests are made,
	 * separated by four waits of MILISECONDS_BETWEEN_RETRY.
	 */
	private static int ORDER_CHECK_MAX_RETRIES = 5;

	private static int MILISECONDS_BETWEEN_RETRY = 1000;

	/**
	 * Log tag, also passed as the second argument of each download task.
	 */
	public static String TAG = "Friend";

	IceCreamApp iceCreamApp;
	private ListView list;

	private ImageView couponImage;

	private TextView txtCouponName;

	Coupon coupon;
	private TextView txtValidity;
	private TextView txtStores;

	Context context;

	private TextView txtValue;

	/**
	 * Parcelled from the intent; isAddressbook picks SMS or wall post delivery, and its name
	 * titles the screen and the saved History.
	 */
	private User friend;

	private Facebook facebook;

	/**
	 * Filled from the create-order response; sendCoupon dials both, and the code also identifies
	 * the order in the check URL.
	 */
	private String purchasePhoneNumber = "";
	private String purchaseCode = "";

	/**
	 * Polling state shared by checkForOrderStatus and each check task's onPostExecute; couponLink
	 * is set from the "success" field once the order is processed.
	 */
	private int orderCheckRetries = 0;
	private String orderCheckUrl;
	private String couponLink;

	/**
	 * Pending error for showError, which resets it to 0 after showing it.
	 */
	private int errorCode;

	/**
	 * Set once the call is started, so the next onResume starts exactly one round of order checks.
	 */
	private boolean shouldCheckForOrderStatus = false;

	private boolean orderProcessed = false;

	/**
	 * Written by GetCouponCode on its background thread and read in its onPostExecute.
	 */
	private CouponResult couponResult;

	private Button btnSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_activity);

		// Members must come first because initUI and downloadCouponData read coupon and friend.
		initActivityMembers();
		initUI();
		downloadCouponData();
	}

	private void initActivityMembers() {
		this.iceCreamApp = (IceCreamApp) getApplicationContext();
		// Initializes the shared application state when isInit reports it is not yet ready.
		if (!iceCreamApp.isInit()) {
			InitApplication is = new InitApplication();
			is.init(this.iceCreamApp, this.getApplicationContext());
		}

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Both extras are needed: initUI dereferences coupon and friend without a null check.
		this.friend = b.getParcelable("friend");
		this.coupon = b.getParcelable("coupon");

		this.context = this;

		if (this.friend != null) {
			setTitle(this.friend.getName());
		}

		shouldCheckForOrderStatus = false;
		orderProcessed = false;
	}

	private void initUI() {
		setSupportProgressBarIndeterminateVisibility(false);

		this.txtCouponName = (TextView) findViewById(R.id.txtCouponName);
		this.couponImage = (ImageView) findViewById(R.id.couponIcon);
		this.txtStores = (TextView) findViewById(R.id.txtStores);
		this.txtValidity = (TextView) findViewById(R.id.validDate);
		this.txtValue = (TextView) findViewById(R.id.txtValue);

		this.txtCouponName.setText(this.coupon.getName());

		// The value is in hundredths and integer division drops the rest, so "2550" shows as 25
		// kr; a non-numeric value makes parseInt throw.
		this.txtValue.setText(context.getResources().getString(R.string.pay) + " "
				+ Integer.parseInt(this.coupon.getValue()) / 100 + " kr");

		ImageLoader.getInstance().displayImage(this.coupon.getImageUrl(), this.couponImage);

		// Stores are appended right after the label, separated by ", ": ["A", "B"] gives label +
		// "A, B"; with no stores the view keeps its layout text.
		if (this.coupon.getStores() != null && this.coupon.getStores().size() > 0) {
			String txt = context.getResources().getString(R.string.stores);
			for (int i = 0; i < this.coupon.getStores().size(); i++) {
				if (i != 0) {
					txt += ", ";
				}
				txt += this.coupon.getStores().get(i);
			}
			this.txtStores.setText(txt);
		}

		this.txtValidity.setText(context.getResources().getString(R.string.valid_until_45days));

		// add text details
		TextView txtCallDetails = (TextView) findViewById(R.id.call_details);
		String text = getString(R.string.call_details);

		// Address-book friends get an SMS, all others a wall post, and the instructions say which.
		if (this.friend.isAddressbook()) {
			text += " ";
			text += getString(R.string.call_send_sms);
		} else {
			text += " ";
			text += getString(R.string.call_post_message);
		}

		txtCallDetails.setText(text);

		// Re-enabled only when downloadCouponData's response supplies number and code.
		setCallButtonEnabled(false);
	}

	private void setCallButtonEnabled(boolean isEnabled) {
		Button btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setEnabled(isEnabled);
	}

	private void setRetryUIVisibility(int visibility) {
		Button btnRetry = (Button) findViewById(R.id.btnRetry);
		btnRetry.setVisibility(visibility);
	}

	private void setRetryUIEnabled(boolean isEnabled) {
		Button btnRetry = (Button) findViewById(R.id.btnRetry);
		btnRetry.setEnabled(isEnabled);
	}

	/**
	 * Reached only after the link was delivered; records the gift, then opens the thank-you screen
	 * with the same extras.
	 */
	public void finishPurchase() {
		// persist
		History history = new History();
		history.setFriendName(this.friend.getName());
		history.setCouponName(this.coupon.getName());
		history.setCouponImage(this.coupon.getImageUrl());
		history.save(iceCreamApp.getDbAdapter());

		Intent intent = new Intent(context, ThankYouActivity.class);
		intent.putExtra("friend", friend);
		intent.putExtra("coupon", coupon);
		startActivity(intent);
	}

	/**
	 * Needs couponLink, which is set only by a successful order check.
	 */
	public void sendCouponLink() {
		if (this.friend.isAddressbook()) {
			sendLinkSMS();
		} else {
			String message = getString(R.string.facebook_icecream_message_title);
			message += " " + getString(R.string.facebook_icecream_message_content1);
			message += " " + couponLink;
			message += " " + getString(R.string.facebook_icecream_message_content2);

			// Arguments are friend, message text and a flag asking for a private post.
			Boolean isPrivate = true;
			createPostPrivateTask().execute(this.friend, message, isPrivate);
		}
	}

	private PostOnFacebookWallTask createPostPrivateTask() {
		return new PostOnFacebookWallTask() {
			@Override
			public void onPostExecute(Object result) {
				setSupportProgressBarIndeterminateVisibility(false);

				String postId = (String) result;

				// An empty or null post id, or one containing "error", counts as failure.
				if (postId != null && !postId.equals("") && !postId.contains("error")) {
					// post published
					Toast.makeText(getApplicationContext(), getString(R.string.posted_on_wall), Toast.LENGTH_LONG)
							.show();
					finishPurchase();
				} else {
					Log.e(TAG, "Posting on the wall failed: " + postId);
					errorCode = FACEBOOK_POST_ERROR;
					showError();
				}
			}

			@Override
			public void onPreExecute() {
				setSupportProgressBarIndeterminateVisibility(true);
			}

		};
	}

	public void sendLinkSMS() {
		try {
			// Any exception, including one from finishPurchase, ends up as SEND_SMS_ERROR.
			SmsManager smsManager = SmsManager.getDefault();
			String smsText = getString(R.string.sms_icecream_message_text1);
			smsText += " " + couponLink;
			smsManager.sendTextMessage(this.friend.getPhone(), null, smsText, null, null);
			Toast.makeText(getApplicationContext(), getString(R.string.sms_sent), Toast.LENGTH_LONG).show();
			finishPurchase();

		} catch (Exception e) {
			logError(e);

			errorCode = SEND_SMS_ERROR;
			showError();
		}

	}

	/**
	 * Retry button handler; restarts polling with a fresh attempt count.
	 */
	public void retryOrderCheck(View view) {
		checkForOrderStatus();
	}

	/**
	 * The three payment buttons differ only in the screen they open.
	 */
	public void payBySMS(View view) {
		startPayActivity(PayBySMSActivity.class);
	}

	public void payByWAP(View view) {
		startPayActivity(PayByWAPActivity.class);
	}

	public void payByWAPWeb(View view) {
		startPayActivity(PayByWAPWebActivity.class);
	}

	// The pay screens take the same extras; PayByWAPWebActivity sets the paid flag that
	// onResume consumes.
	private void startPayActivity(Class<?> payActivity) {
		Intent intent = new Intent(context, payActivity);
		intent.putExtra("friend", friend);
		intent.putExtra("coupon", coupon);
		startActivity(intent);
	}

	private void downloadCouponData() {
		setCallButtonEnabled(false);
		// Asks the server to create an order for this coupon id.
		String orderUrl = Variables.UNICORN_DOMAIN + Variables.CREATE_ORDER_URL + "?"
				+ Variables.COUPON_ID_REQUEST_PARAM_NAME + "=" + this.coupon.getCouponId();
		createGetCouponDataTask().execute(new String[] { orderUrl, TAG });
	}

	private Utils.DownloadUrlDataTask createGetCouponDataTask() {
		return new Utils.DownloadUrlDataTask() {
			@Override
			public void onPostExecute(String result) {
				setSupportProgressBarIndeterminateVisibility(false);

				try {
					// A response that is not JSON throws and is shown as a coupon data error.
					JSONObject json = new JSONObject(result);
					if (json.has("error")) {
						Log.e(TAG, json.getString("error"));

						errorCode = COUPON_DATA_ERROR;
						showError();

					} else {
						// Both keys are required; a missing one throws JSONException and lands in
						// the catch below.
						purchasePhoneNumber = json.getString("premiumNumber");
						purchaseCode = json.getString("code");
						setCallButtonEnabled(true);
					}
				} catch (JSONException e) {
					logError(e);

					errorCode = COUPON_DATA_ERROR;
					showError();
				}
			}
		};
	}

	private void checkForOrderStatus() {
		Button btnCall = (Button) findViewById(R.id.btnCall);
		// After the first call, the call button is relabelled for calling again.
		btnCall.setText(getResources().getString(R.string.retry_call));

		setCallButtonEnabled(false);

		setRetryUIVisibility(View.VISIBLE);
		setRetryUIEnabled(false);

		// Resetting here gives each retry the full number of attempts.
		orderCheckRetries = 0;
		orderProcessed = false;

		orderCheckUrl = Variables.UNICORN_DOMAIN + Variables.CHECK_ORDER_URL + "?"
				+ Variables.CODE_REQUEST_PARAM_NAME + "=" + purchaseCode;

		setSupportProgressBarIndeterminateVisibility(true);
		createCheckOrderStatusTask().execute(new String[] { orderCheckUrl, TAG });
	}

	private Utils.DownloadUrlDataTask createCheckOrderStatusTask() {
		return new Utils.DownloadUrlDataTask() {
			@Override
			public void onPostExecute(String result) {
				// Counts this response; failures 1 to 4 schedule another check, the fifth shows
				// ORDER_NOT_PROCESSED.
				orderCheckRetries++;

				try {
					JSONObject json = new JSONObject(result);
					if (json.has("error")) {
						Log.e(TAG, json.getString("error"));
					} else {
						couponLink = json.getString("success");

						// stop looking for an order to be processed
						orderCheckRetries = ORDER_CHECK_MAX_RETRIES;
						orderProcessed = true;
					}

				} catch (JSONException e) {
					logError(e);
				}

				if (orderProcessed) {
					setSupportProgressBarIndeterminateVisibility(false);
					sendCouponLink();
				} else {
					if (orderCheckRetries < ORDER_CHECK_MAX_RETRIES) {
						// onPostExecute runs on the UI thread, so this Handler posts back to it; a
						// new task is made because an AsyncTask can be executed only once.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								createCheckOrderStatusTask().execute(new String[] { orderCheckUrl, TAG });
							}
						}, MILISECONDS_BETWEEN_RETRY);
					} else {
						// Attempts are used up: report, then let the user retry the check or call
						// again.
						setSupportProgressBarIndeterminateVisibility(false);

						errorCode = ORDER_NOT_PROCESSED;
						showError();

						setRetryUIVisibility(View.VISIBLE);
						setRetryUIEnabled(true);

						setCallButtonEnabled(true);
					}
				}
			}
		};
	}

	public void sendCoupon(View view) {
		// check for internet connection to be ON
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		NetworkInfo.State wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (mobile != NetworkInfo.State.CONNECTED && mobile != NetworkInfo.State.CONNECTING
				&& wifi != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTING) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage(context.getResources().getString(R.string.network_error_message));
			dlgAlert.setTitle(context.getResources().getString(R.string.network_error_title));
			dlgAlert.setCancelable(false);
			dlgAlert.setPositiveButton(context.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dlgAlert.show();
		} else {
			// The dialer sends the code after the comma, following a pause once the number is
			// connected.
			String uri = "tel:" + purchasePhoneNumber + "," + purchaseCode;
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));

			startActivity(intent);

			// Set after starting the call so returning to this screen triggers the order check.
			shouldCheckForOrderStatus = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The order is checked once after the call; later returns leave it to the retry button.
		if (shouldCheckForOrderStatus) {
			shouldCheckForOrderStatus = false;
			checkForOrderStatus();
		}
		// Cleared before the task starts, so each payment fetches the coupon only once.
		if (iceCreamApp.isPaid()) {
			iceCreamApp.setPaid(false);
			new GetCouponCode().execute();
		}
	}

	public void logError(Exception e) {
		String errMsg = UNKNOWN_EXCEPTION_MESSAGE;
		if (e.getMessage() != null) {
			errMsg = e.getMessage();
		}

		Log.e(TAG, errMsg);
		e.printStackTrace();
	}

	/**
	 * Any code not listed, including 0, shows a toast with empty text.
	 */
	public void showError() {
		String errorMessageText = "";
		if (errorCode == NETWORK_UNREACHABLE)
			errorMessageText = context.getResources().getString(R.string.network_unreachable);
		else if (errorCode == PHONENUMBER_ERROR)
			errorMessageText = context.getResources().getString(R.string.err_phonenumber);
		else if (errorCode == INVALID_CODE)
			errorMessageText = context.getResources().getString(R.string.err_smscode);
		else if (errorCode == COUPON_DATA_ERROR)
			errorMessageText = context.getResources().getString(R.string.coupon_data_error);
		else if (errorCode == ORDER_NOT_PROCESSED)
			errorMessageText = context.getResources().getString(R.string.err_ordernotprocessed);
		else if (errorCode == SEND_SMS_ERROR)
			errorMessageText = context.getResources().getString(R.string.err_sendsms);
		else if (errorCode == FACEBOOK_POST_ERROR)
			errorMessageText = context.getResources().getString(R.string.err_facebookpost);

		Toast errorToast = Toast.makeText(context, errorMessageText, Toast.LENGTH_LONG);
		errorToast.show();
		// Resetting stops GetCouponCode's onPostExecute from showing the same error again.
		errorCode = 0;
	}

	/**
	 * Runs the SOAP coupon request off the UI thread; onPostExecute opens DeliveryActivity only
	 * when a coupon code was parsed, and shows any error recorded along the way.
	 */
	private class GetCouponCode extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// A coupon of an earlier payment must not be delivered again.
			couponResult = null;
			// Returns null after recording NETWORK_UNREACHABLE when the call fails.
			SoapObject couponObj = couponResult();
			// the error code is set and shown in onPostExecute when the call failed
			if (couponObj != null) {
				try {
					parse(couponObj);
				} catch (RuntimeException e) {
					logError(e);
					couponResult = null;
					errorCode = COUPON_DATA_ERROR;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Object result) {
			setSupportProgressBarIndeterminateVisibility(false);
			// After a network or parse failure couponResult is null, so only the error is shown.
			if (couponResult != null && couponResult.getCouponCode() != null) {
				Intent intent = new Intent(context, DeliveryActivity.class);
				intent.putExtra("friend", friend);
				intent.putExtra("coupon", coupon);
				intent.putExtra("coupon_result", couponResult);
				startActivity(intent);
			}
			if (errorCode > 0) {
				showError();
			}
		}

		/**
		 * Every listed property must be present in the response; a missing one makes getProperty
		 * throw, which doInBackground shows as a coupon data error.
		 */
		public void parse(SoapObject couponObject) {
			// A fresh result is built, so no fields remain from an earlier response.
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

		/**
		 * Builds a SOAP 1.1 envelope with an authentication header and four body properties, calls
		 * the coupon service, and returns the response object, or null when any exception occurs.
		 */
		public SoapObject couponResult() {
			// Create Request and Envelope
			SoapObject request = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 encode the request in the style .NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Create Proxy Authentication Header
			envelope.headerOut = new Element[1];
			envelope.headerOut[0] = buildAuthenticate();

			// Create Body With Information For Web Service And Add To Envelope
			SoapObject soap = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);

			String campaignCode = Variables.CAMPAIGNCODE;
			String destinationAddress = "00000000";
			String partnerInternalValue = "openratio";
			// The coupon id from the intent is sent as partnercouponId.
			int partnercouponid = coupon.getCouponId();

			soap.addProperty("partnerCampaignCode", campaignCode);
			soap.addProperty("destinationAddress", destinationAddress);
			soap.addProperty("partnerInternalValue", partnerInternalValue);
			soap.addProperty("partnercouponId", partnercouponid);

			// bodyOut replaces the request set by setOutputSoapObject, so the body sent is soap
			// with its four properties.
			envelope.bodyOut = soap;
			// Create HTTP call object
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.COUPON_SOAP_URL);
			SoapObject response = null;
			androidHttpTransport.debug = true;
			try {
				// Invoke web service
				androidHttpTransport.call(Variables.COUPON_GET_COUPON_SOAP_ACTION, envelope, null);
				// Get the response
				response = (SoapObject) envelope.getResponse();
			} catch (Exception e) {
				logError(e);
				errorCode = NETWORK_UNREACHABLE;
			}
			return response;
		}

		/**
		 * Builds an Authenticator header element holding UserName and Password children, all in
		 * the coupon namespace.
		 */
		private Element buildAuthenticate() {
			// Create Proxy Authentication Header
			Element h = new Element().createElement(Variables.COUPON_NAMESPACE, "Authenticator");
			Element auth = new Element().createElement(Variables.COUPON_NAMESPACE, "UserName");
			auth.addChild(Node.TEXT, Variables.USERNAME);
			h.addChild(Node.ELEMENT, auth);
			auth = new Element().createElement(Variables.COUPON_NAMESPACE, "Password");
			auth.addChild(Node.TEXT, Variables.PASSWORD);
			h.addChild(Node.ELEMENT, auth);
			return h;
		}
	}
}
