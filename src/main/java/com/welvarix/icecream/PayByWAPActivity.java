/*
 * Runs a two-step SOAP payment for a coupon. The user's number is saved and sent to get an
 * authorization code, that code is sent to charge the number, and a successful charge fetches the
 * coupon, which goes to DeliveryActivity together with the friend and coupon extras. Each step
 * runs in an AsyncTask, and in the shown code charging starts only from the authorization task's
 * onPostExecute after a successful reply. The tasks share fields: auth, authCharging,
 * chargingCode, couponResult and errorCode are written in the background and read on the UI
 * thread, where showError turns a nonzero errorCode into a toast.
 */
package com.welvarix.icecream;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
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

public class PayByWAPActivity extends SherlockActivity {
    /**
     * Values held in errorCode; 0 means no error, and showError maps each of these three to a
     * string resource.
     */
    static int NETWORK_UNREACHABLE = 1;
    static int PHONENUMBER_ERROR = 2, INVALID_CODE = 3;
    public static String TAG = "Friend";
    /**
     * Parsed authorization reply; null after a failed call, and RunChargingTask dereferences it
     * without a null check.
     */
    Authorization auth;
    /**
     * Charge reply parsed with the same authorization parser; it is cleared at the start of each
     * charge so an earlier purchase cannot be delivered.
     */
    Authorization authCharging;
    /**
     * Code copied from auth after a successful authorization and sent as authorizationCode in the
     * charge request.
     */
    private String chargingCode;
    private Coupon coupon;
    private CouponResult couponResult;
    /**
     * Written from the background tasks and read in their onPostExecute; showError sets it back to
     * 0.
     */
    private int errorCode;
    Facebook facebook;
    User friend;
    IceCreamApp iceCreamApp;
    private ListView list;
    private EditText phoneNumber;
    private EditText smsCode;

    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this call comes before
        // super.onCreate and setContentView; the spinner then stays hidden until a task starts.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paybywap_activity);


        setSupportProgressBarIndeterminateVisibility(false);
        iceCreamApp = (IceCreamApp) getApplicationContext();

        if (!iceCreamApp.isInit()) {
            InitApplication initApplication = new InitApplication();
            initApplication.init(iceCreamApp, getApplicationContext());

        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The intent must carry extras, and the coupon is dereferenced by both authorizationAPI
        // and couponResult.
        friend = bundle.getParcelable("friend");
        coupon = bundle.getParcelable("coupon");
        context = this;
        if (coupon != null) {
            // The coupon value is a whole-number string divided by 100 with integer division, so
            // "2550" becomes 25 and the title ends in "25kr".
            setTitle(getResources().getString(R.string.pay) + " " + Integer.parseInt(coupon.getValue()) / 100 + "kr");
        }
        smsCode = (EditText) findViewById(R.id.smsCode);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        // Replaces the activity set just above with the base context; showError and the
        // DeliveryActivity intent use this context.
        context = getBaseContext();



        auth = new Authorization();
        fillPhoneNumber();

        CustomPreferenceManager prefManager = new CustomPreferenceManager(getBaseContext());

        // This runs after fillPhoneNumber, so the number stored by actionAuthorization replaces
        // the line number that was put in the field.
        phoneNumber.setText(prefManager.getPhone());

    }

    public void fillPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String phone = tMgr.getLine1Number();
        phoneNumber.setText(phone);
    }

    /**
     * Copies nine named properties of the coupon reply into a new CouponResult as strings;
     * ksoap2's getProperty throws a RuntimeException for a missing name, which RunChargingTask
     * catches.
     */
    public void parse(SoapObject couponObject) {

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
     * Asks the coupon service for the bought coupon and returns its reply object. It returns null,
     * with errorCode set to NETWORK_UNREACHABLE, when the call throws or the reply is not a
     * SoapObject.
     */
    public SoapObject couponResult() {
        SoapObject response = null;


        SoapObject request = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // ksoap2's dotNet flag shapes the envelope for .NET-style services; all three calls set
        // it.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // The only header is the Authenticator element with the service credentials.
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthenticate();

        SoapObject sub = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_GET_COUPON_METHOD);

        sub.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
        // The field holds the number without this prefix, so "701234567" is sent as "46701234567";
        // both charging-service requests build the number the same way.
        sub.addProperty("destinationAddress", "46" + phoneNumber.getText().toString());

        sub.addProperty("partnerInternalValue", "examplepartner");
        sub.addProperty("partnercouponId", coupon.getCouponId());
        // bodyOut is replaced by sub, so the properties added to sub are what gets sent, not the
        // empty request object.
        envelope.bodyOut = sub;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.COUPON_SOAP_URL);
        androidHttpTransport.debug = true;
        try {
            androidHttpTransport.call(Variables.COUPON_GET_COUPON_SOAP_ACTION, envelope, null);
            response = (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            errorCode = NETWORK_UNREACHABLE;
            e.printStackTrace();
        }
        return (response);
    }

    /**
     * Builds the Authenticator header, with UserName and Password text children in the coupon
     * namespace. The same header is used for the coupon service and the charging service.
     */
    private Element buildAuthenticate() {
        Element elementUsernameToken = new Element().createElement(Variables.COUPON_NAMESPACE, "Authenticator");
        Element elementUserName = new Element().createElement(Variables.COUPON_NAMESPACE, "UserName");
        elementUserName.addChild(Node.TEXT, Variables.USERNAME);
        elementUsernameToken.addChild(Element.ELEMENT, elementUserName);
        Element elementPassword = new Element().createElement(Variables.COUPON_NAMESPACE, "Password");
        elementPassword.addChild(Node.TEXT, Variables.PASSWORD);
        elementUsernameToken.addChild(Element.ELEMENT, elementPassword);
        return (elementUsernameToken);
    }

    /**
     * Stores the typed number so the next onCreate shows it, then starts the authorization task,
     * which goes on to charging itself.
     */
    public void actionAuthorization(View v) {

        CustomPreferenceManager prefManager = new CustomPreferenceManager(getBaseContext());

        prefManager.setPhone(phoneNumber.getText().toString());

        RunAuthorizationTask task = new RunAuthorizationTask();
        task.execute();

    }

    public void actionCharge() {

        RunChargingTask task = new RunChargingTask();
        task.execute();

    }

    /**
     * Sends the authorization code to the charging service and returns the primitive reply. The
     * code must already be in chargingCode. Any exception, including a reply that is not a
     * SoapPrimitive, leaves null and sets NETWORK_UNREACHABLE.
     */
    public SoapPrimitive chargeAPI() {
        SoapPrimitive response = null;


        SoapObject request = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_CHARGE_METHOD);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthenticate();

        SoapObject sub = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_CHARGE_METHOD);

        sub.addProperty("msisdn", "46" + phoneNumber.getText().toString());
        sub.addProperty("authorizationCode", chargingCode);
        sub.addProperty("partnerInternalValue", "examplepartner");
        envelope.bodyOut = sub;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGINGWAP_SOAP_URL);
        androidHttpTransport.debug = true;

        try {
            androidHttpTransport.call(Variables.CHARGING_CHARGE_SOAP_ACTION, envelope, null);
            response = (SoapPrimitive) envelope.getResponse();


            Log.e(TAG, "Response: " + response.toString());
        } catch (Exception e) {

            errorCode = NETWORK_UNREACHABLE;

        }

        return (response);
    }

    /**
     * Requests an authorization code for this number and the coupon's id. It returns the raw reply
     * for MyXmlPullParser, or null with NETWORK_UNREACHABLE set.
     */
    public SoapPrimitive authorizationAPI() {
        SoapPrimitive response = null;


        SoapObject request = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_GETAUTHORIZATIONCODE_METHOD);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthenticate();

        SoapObject sub = new SoapObject(Variables.CHARGINGWAP_NAMESPACE, Variables.CHARGINGWAP_GETAUTHORIZATIONCODE_METHOD);

        sub.addProperty("partnerCampaignCode", Variables.CAMPAIGNCODE);
        sub.addProperty("msisdn", "46" + phoneNumber.getText().toString());

        sub.addProperty("partnerInternalValue", "examplepartner");
        sub.addProperty("couponId", this.coupon.getCouponId());
        envelope.bodyOut = sub;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.CHARGINGWAP_SOAP_URL);
        androidHttpTransport.debug = true;
        try {
            androidHttpTransport.call(Variables.CHARGING_AUTHENTICATION_SOAP_ACTION, envelope, null);
            response = (SoapPrimitive) envelope.getResponse();


            // the response carries the authorization code, so its content is not logged
            Log.e(TAG, "Response received");
        } catch (Exception e) {

            errorCode = NETWORK_UNREACHABLE;
            Log.e(TAG, "Error: " + e.toString());
        }
        return (response);
    }

    /**
     * Picks the message for errorCode and shows it as a long toast; a 0 code would give an empty
     * message, which is why both callers check errorCode > 0 first.
     */
    public void showError() {
        String message = "";

        if (errorCode == NETWORK_UNREACHABLE) {
            message = context.getResources().getString(R.string.network_unreachable);
        } else if (errorCode == PHONENUMBER_ERROR) {
            message = context.getResources().getString(R.string.err_phonenumber);
        } else if (errorCode == INVALID_CODE) {
            message = context.getResources().getString(R.string.err_smscode);
        }


        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
        // Resetting here keeps one failure from being shown again after a later successful run.
        errorCode = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Calls authorizationAPI off the UI thread and parses the reply into auth. On success,
     * onPostExecute starts the charging task.
     */
    private class RunAuthorizationTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            SoapPrimitive result = authorizationAPI();

            if (result != null) {
                MyXmlPullParser parser = new MyXmlPullParser();
                auth = parser.parseAuthorization(result.toString());
                // A parsed reply that is an error is reported as a phone number problem, not a
                // network one.
                if (auth.isError()) {
                    errorCode = PHONENUMBER_ERROR;
                }
            } else {
                // A failed call leaves no earlier authorization to charge with.
                auth = null;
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
            // The authorization code becomes chargingCode before actionCharge, because chargeAPI
            // reads that field.
            if ((auth != null) && !auth.isError()) {
                chargingCode = auth.getAuthorizationCode();
                actionCharge();
            } else {
                if (errorCode > 0) showError();
            }
        }
    }

    /**
     * Charges the number, then fetches and parses the coupon, leaving the outcome in authCharging,
     * couponResult and errorCode for onPostExecute.
     */
    private class RunChargingTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // Nothing of an earlier purchase may be delivered again.
            authCharging = null;
            couponResult = null;

            // auth is non-null here when the task is started from RunAuthorizationTask, whose
            // onPostExecute calls actionCharge only after a non-error auth.
            if (!auth.isError()) {
                SoapPrimitive result = chargeAPI();

                if (result != null) {
                    MyXmlPullParser parser = new MyXmlPullParser();
                    authCharging = parser.parseAuthorization(result.toString());
                    if ((authCharging != null) && !authCharging.isError()) {
                        // This local variable shadows the field, so the catch block below must
                        // name the field through PayByWAPActivity.this.
                        SoapObject couponResult = couponResult();
                        if (couponResult != null) {
                            try {
                                parse(couponResult);
                            } catch (RuntimeException e) {
                                // a reply that lacks a listed property is a failed call too
                                PayByWAPActivity.this.couponResult = null;
                                errorCode = NETWORK_UNREACHABLE;
                            }
                        }
                    }
                } else {
                    errorCode = NETWORK_UNREACHABLE;
                }
                // When the charge is rejected, INVALID_CODE replaces any code set above, so the SMS
                // code message is shown.
                if ((authCharging != null) && authCharging.isError()) {
                    errorCode = INVALID_CODE;
                }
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
            // Delivery needs an accepted charge and a parsed coupon with a code; a failed or
            // missing coupon fetch leaves couponResult null and skips it.
            if ((authCharging != null) && !authCharging.isError() && (couponResult != null) && (couponResult.getCouponCode() != null)) {
                Intent intent = new Intent(context, DeliveryActivity.class);
                intent.putExtra("friend", friend);
                intent.putExtra("coupon", coupon);
                intent.putExtra("coupon_result", couponResult);
                startActivity(intent);
            }
            // Runs on its own, so a rejected charge or failed fetch still shows its message when
            // no delivery starts.
            if (errorCode > 0) {
                showError();
            }
        }
    }


}
