/*
 * Shows a friend's header and a list of coupons fetched from a SOAP service, and opens
 * CouponActivity for the tapped coupon. onCreate binds the friend from the intent, starts
 * GetCouponsTask and attaches an ApplicationAdapter to the shared coupons list. The task calls
 * listCoupons on a worker thread, maps each returned SoapObject to a Coupon, then on the UI thread
 * replaces the list's contents and refreshes the adapter. Failures are recorded in errorCode and
 * shown as a toast by showError, which resets the code to 0. A Facebook client is restored from
 * the stored token so onActivityResult can pass login results to it.
 */
package com.welvarix.icecream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.User;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class FriendActivity extends SherlockActivity {
	public static String TAG = FriendActivity.class.getSimpleName();
	/**
	 * Error codes kept in errorCode; 0 means no error, which onPostExecute tests with errorCode >
	 * 0.
	 */
	static int NETWORK_UNREACHABLE = 1;
	static int COUPON_MAP_ERROR = 2;
	
	List<Coupon> coupons;
	
	/**
	 * Written on the worker thread by listCoupons and the mapping loop, read and cleared on the UI
	 * thread.
	 */
	int errorCode;

	User friend;

	Context context;
	FrameLayout photoFrame;
	TextView friendName;
	ImageView picture;
	IceCreamApp iceCreamApp;

	Facebook facebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_coupons);

		setSupportProgressBarIndeterminateVisibility(false);
		iceCreamApp = (IceCreamApp) getApplicationContext();
		if (!iceCreamApp.isInit()) {
			InitApplication initApplication = new InitApplication();
			initApplication.init(iceCreamApp, getApplicationContext());
		}

		friendName = (TextView) findViewById(R.id.friend_name);
		picture = (ImageView) findViewById(R.id.picture);
		photoFrame = (FrameLayout) findViewById(R.id.photoFrame);

		LinearLayout parentLinear = (LinearLayout) findViewById(R.id.parentLinear);
		Intent intent = getIntent();

		Bundle b = intent.getExtras();

		// The friend extra is required; its name is used immediately below.
		friend = b.getParcelable("friend");

		setTitle(friend.getName());

		context = this;
		friendName.setText(context.getResources().getString(R.string.celebrate) + " " + friend.getName());
		// Address-book friends have no profile picture, so the photo frame is removed; others get
		// their image with corners rounded by 5 pixels.
		if (friend.isAddressbook()) {
			parentLinear.removeView(photoFrame);
		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(5)).build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(friend.getImageUrl(), picture, options);
		}

		
		//Coupons....
		coupons  = new ArrayList<Coupon>();
		// The task's onPostExecute fills the list the adapter below wraps and calls
		// notifyDataSetChanged.
		new GetCouponsTask().execute();
		
		list = (ListView) findViewById(R.id.list);
		// The adapter wraps the very list object that GetCouponsTask fills in place; assigning a
		// new list to coupons would leave the adapter showing the old one.
		appAdapter = new ApplicationAdapter(FriendActivity.this, R.layout.coupons_list_view_items, coupons);
		list.setAdapter(appAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				Intent i = new Intent(context, CouponActivity.class);
				i.putExtra("friend", friend);
				// The click position indexes the same coupons list the adapter draws, so row and
				// coupon stay in step.
				i.putExtra("coupon", coupons.get(position));
				startActivity(i);
			}

		});

		//Facebook
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SharedPreferences mPrefs;

		// Same preference keys that DeliveryActivity.postOnWall reads, so both screens share one
		// stored session.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			// An expiry of 0 means none was stored and is not applied.
			facebook.setAccessExpires(expires);
		}

	}

	/**
	 * Creates the Authenticate header and the campaign code parameter.
	 * Setup transport and call methods.
	 * 
	 * @return the SoapObject result from the webservice
	 */
	public SoapObject listCoupons() {

		// Creates the main SoapObject
		SoapObject request = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_LIST_METHOD);

		// Create an envelope of version 110
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 serialise the body in the style .NET services expect.
		envelope.dotNet = true;

		// Set service calls
		envelope.setOutputSoapObject(request);

		// Create Authenticate header for input parameters
		envelope.headerOut = new Element[1];
		// Every call carries the UserName and Password header built by buildAuthenticate.
		envelope.headerOut[0] = buildAuthenticate();
		// Request body with the campaign code
		SoapObject sub = new SoapObject(Variables.COUPON_NAMESPACE, Variables.COUPON_LIST_METHOD);
		sub.addProperty("strPartnerCampaignCode", Variables.CAMPAIGNCODE);
		// Replaces the body that setOutputSoapObject set, so the request actually sent is sub,
		// carrying the campaign code.
		envelope.bodyOut = sub;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(Variables.COUPON_SOAP_URL);
		// Makes the transport keep dumps of the request and response text.
		androidHttpTransport.debug = true;

		// Invoke web service
		SoapObject response = null;
		try {
			androidHttpTransport.call(Variables.COUPON_LIST_SOAP_ACTION, envelope, null);

			// Get the response
			response = (SoapObject) envelope.getResponse();
		} catch (Exception e) {
			// Any failure, including a reply that is not a SoapObject, is reported as a network
			// error and leaves the response null.
			errorCode = NETWORK_UNREACHABLE;
			e.printStackTrace();
		}

		// A null result makes GetCouponsTask return an empty list.
		return response;
	}

	/**
	 * Builds the SOAP Authentication Header
	 * 
	 * @return the SOAP Authentication header Element
	 */
	private Element buildAuthenticate() {
		// Create Authenticate header
		Element h = new Element().createElement(Variables.COUPON_NAMESPACE, "Authenticator");

		// Populate main attributes
		Element username = new Element().createElement(Variables.COUPON_NAMESPACE, "UserName");
		username.addChild(Node.TEXT, Variables.USERNAME);
		h.addChild(Node.ELEMENT, username);

		Element pass = new Element().createElement(Variables.COUPON_NAMESPACE, "Password");
		pass.addChild(Node.TEXT, Variables.PASSWORD);
		h.addChild(Node.ELEMENT, pass);

		return h;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands login results back to the Facebook client so it can finish its authorisation flow.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	private void finishActivityWithError(int error) {
		errorCode = error;
		showError();
		finish();
	}

	/**
	 * Turns errorCode into a toast message; a code matching neither constant shows an empty toast.
	 * Resetting to 0 afterwards stops the next load from reporting a stale error.
	 */
	public void showError() {

		String message = "";

			if (errorCode == FriendActivity.NETWORK_UNREACHABLE) {
				message = context.getResources().getString(R.string.network_unreachable);
			} else if (errorCode == FriendActivity.COUPON_MAP_ERROR) {
				message = context.getResources().getString(R.string.coupon_map_download_error);
			}

		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
		errorCode = 0;
	}
	
	private ApplicationAdapter appAdapter;
	private ListView list;

	/**
	 * Draws one coupon row: name, value text and a rounded image cached in memory and on disk.
	 */
	private class ApplicationAdapter extends ArrayAdapter<Coupon> {

		private List<Coupon> items;

		public ApplicationAdapter(Context context, int textViewResourceId,List<Coupon> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled row views are reused; only a fresh row is inflated, with no parent.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.coupons_list_view_items, null);

			}

			Coupon coupon = items.get(position);
			
			final TextView couponName = (TextView) v.findViewById(R.id.listName);
			
			TextView couponValue = (TextView) v.findViewById(R.id.listValue);
			ImageView imageView = (ImageView) v.findViewById(R.id.listViewLayerIcon);
			
			couponName.setText(coupon.getName());
			couponValue.setText(coupon.getValueText());
			String path = coupon.getImageUrl();

			
			DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(5))
					.cacheInMemory()
					.cacheOnDisc()
					.build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(path, imageView,options);
			
			return v;
		}
	}
	
	/**
	 * Runs listCoupons and the mapping off the UI thread and returns a new list; only
	 * onPostExecute touches the shared coupons list and the adapter.
	 */
	private class GetCouponsTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			SoapObject result =null;
			result = listCoupons();
			
			// The rows are collected here and handed to the adapter's list in onPostExecute, on the
			// UI thread.
			List<Coupon> found = new ArrayList<Coupon>();
			if(result != null) {
				int totalCount = result.getPropertyCount(); 

				if(totalCount>0) {
					
					// Each top-level property of the response is one coupon entry.
					for(int j=0;j<totalCount;j++) {
						try {
							SoapObject sub = (SoapObject) result.getProperty(j);
						
							Coupon coupon = new Coupon();
						
							// Every listed field must be present and numeric where parsed; a missing
							// property or bad number leaves the coupon out as a map error.
							coupon.setCouponId(Integer.parseInt(sub.getProperty("CouponId").toString()));
							coupon.setName(sub.getProperty("Name").toString());
							coupon.setValue(sub.getProperty("Value").toString());
							coupon.setValueText(sub.getProperty("ValueText").toString());
							coupon.setValidTo(sub.getProperty("ValidTo").toString());
							coupon.setValidFrom(sub.getProperty("ValidFrom").toString());
							coupon.setImageUrl(sub.getProperty("ImageUrl").toString());
							coupon.setCategory(sub.getProperty("Category").toString());
							coupon.setInternalValue(sub.getProperty("InternalValue").toString());
							coupon.setMaxNrOfCoupons(Integer.parseInt(sub.getProperty("MaxNrOfCoupons").toString()));
							coupon.setGeneratedCoupons(Integer.parseInt(sub.getProperty("GeneratedCoupons").toString()));
							coupon.setRedeemedCoupons(Integer.parseInt(sub.getProperty("RedeemedCoupons").toString()));
							coupon.setStatusCode(Integer.parseInt(sub.getProperty("StatusCode").toString()));
							coupon.setStatusText(sub.getProperty("StatusText").toString());
						
							SoapObject stores = (SoapObject) sub.getProperty("Stores"); 
						
							// Each child of the Stores entry is appended to the coupon's store
							// list as text.
							for(int i=0;i<stores.getPropertyCount();i++) { 
								coupon.getStores().add(stores.getProperty(i).toString());
							}
							found.add(coupon);						
						} catch (RuntimeException e) {
							// A bad row is skipped but the loop goes on, so five rows with one
							// faulty show four coupons plus the map-error toast.
							errorCode = COUPON_MAP_ERROR;
							e.printStackTrace();
						}
					}

				}
			}
			return found;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Object o) {
			setSupportProgressBarIndeterminateVisibility(false);
			// Clearing and refilling keeps the same list instance the adapter holds.
			coupons.clear();
			// The cast matches the List that doInBackground always returns, empty when the call
			// failed.
			coupons.addAll((List<Coupon>) o);
			appAdapter.notifyDataSetChanged();

			// errorCode was set on the worker thread by listCoupons or the mapping; it is read here
			// on the UI thread.
			if(errorCode > 0) {
				showError();
			}
		}

	}
}
