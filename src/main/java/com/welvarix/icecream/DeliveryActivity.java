/*
 * Shows the coupon just bought for a friend, records the gift in the history table, and lets the
 * user share it before moving on. onCreate reads the friend, coupon and optional coupon result
 * from the intent extras, fills the views and saves a History row through the application's
 * database adapter. sendBySMS and sendByEmail hand the message to outside apps and raise the
 * shared flag. The Next menu item proceeds only once that flag is set, and then either posts to
 * the friend's Facebook wall on a background task or opens ThankYouActivity directly.
 */
package com.welvarix.icecream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.CouponResult;
import com.welvarix.icecream.model.History;
import com.welvarix.icecream.model.User;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class DeliveryActivity extends SherlockActivity {

	IceCreamApp iceCreamApp;

	public static String TAG = "Friend";
	User friend;
	private Coupon coupon;
	private CouponResult couponResult;

	Context context;

	Facebook facebook;
	public String FB_MSG_TITLE;
	public String FB_MSG;

	TextView fbTitle;
	TextView fbDesc;

	ImageView fbIcon;
	private ListView list;

	/**
	 * Set to true by sendBySMS and sendByEmail and never cleared here, so one share unlocks the
	 * Next action for the rest of the activity's life.
	 */
	boolean shared;

	CheckBox postOnWall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Has to come before setContentView; it enables the action-bar spinner that
		// RunFacebookTask turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_activity);

		setSupportProgressBarIndeterminateVisibility(false);
		iceCreamApp = (IceCreamApp) getApplicationContext();
		// When the process starts directly on this screen, the app is not yet initialised, so the
		// database adapter and ImageLoader are set up here before the history row and the images
		// below use them.
		if (!iceCreamApp.isInit()) {
			InitApplication initApplication = new InitApplication();
			initApplication.init(iceCreamApp, getApplicationContext());
		}

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// The extras must carry friend and coupon, which are dereferenced below; coupon_result may
		// be absent, and the share methods check it for null.
		friend = b.getParcelable("friend");
		coupon = b.getParcelable("coupon");
		couponResult = b.getParcelable("coupon_result");

		TextView txtCouponName = (TextView) findViewById(R.id.txtCouponName);
		ImageView couponImage = (ImageView) findViewById(R.id.couponIcon);
		TextView txtValue = (TextView) findViewById(R.id.txtValue);
		fbTitle = (TextView) findViewById(R.id.txtFBTitle);
		fbDesc = (TextView) findViewById(R.id.txtFBDesc);
		fbIcon = (ImageView) findViewById(R.id.couponFBIcon);

		context = this;

		ImageLoader.getInstance().displayImage(coupon.getImageUrl(), fbIcon);

		txtCouponName.setText(coupon.getName());
		// The value string is read in hundredths and divided as an integer, so "12500" shows 125
		// and "12550" also shows 125; a non-numeric value throws here and onCreate fails.
		txtValue.setText((Integer.parseInt(coupon.getValue()) / 100) + " kr " + context.getResources().getString(R.string.paid));

		ImageLoader.getInstance().displayImage(coupon.getImageUrl(), couponImage);

		postOnWall = (CheckBox) findViewById(R.id.postOnWall);

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
		LinearLayout facebookLayout = (LinearLayout) findViewById(R.id.facebookLayout);

		String text = String.format(context.getResources().getString(R.string.post_on_friends_wall), friend.getName());

		postOnWall.setText(text);
		FB_MSG = context.getResources().getString(R.string.facebook_wall_message);
		FB_MSG_TITLE = context.getResources().getString(R.string.facebook_wall_title);

		fbTitle.setText(FB_MSG_TITLE);
		fbDesc.setText(FB_MSG);

		// Address-book friends get no Facebook preview, matching onOptionsItemSelected, which
		// posts to the wall only for friends not from the address book.
		if (friend.isAddressbook()) {
			parentLayout.removeView(facebookLayout);
		}

		History h = new History();
		h.setFriendName(friend.getName());
		h.setCouponName(coupon.getName());
		h.setCouponImage(coupon.getImageUrl());

		// A row is written on every onCreate call, before any sharing happens.
		h.save(iceCreamApp.getDbAdapter());
		setTitle(context.getResources().getString(R.string.delivery));

	}

	public void sendBySMS(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Only an address-book friend with a non-empty phone gets an sms: URI that pre-fills the
		// recipient; otherwise the messaging app opens by MIME type with no recipient.
		if (friend.isAddressbook() && friend.getPhone() != null && !friend.getPhone().equals("")) {
			i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", friend.getPhone(), null));
		} else {
			i.setType("vnd.android-dir/mms-sms");
		}

		// With a coupon result the body ends in "! " plus its WAP link; without one it is the bare
		// redeem text.
		if (couponResult != null) {
			i.putExtra("sms_body", context.getResources().getString(R.string.sms_body_redeem) + "! " + couponResult.getCouponWapLink());
		} else {
			i.putExtra("sms_body", context.getResources().getString(R.string.sms_body_redeem));
		}
		startActivity(i);
		// Set as soon as the app is launched, whether or not the user actually sends the message.
		shared = true;
	}

	public void sendByEmail(View v) {
		Intent email = new Intent(Intent.ACTION_SEND);

		// A single empty address leaves the recipient for the user to type.
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		email.putExtra(Intent.EXTRA_SUBJECT, "Glassfabriken presentkort");

		if (couponResult != null) {
			email.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.email_body_redeem) + "! " + couponResult.getCouponWapLink());
		} else {
			email.putExtra(Intent.EXTRA_TEXT, "Glassfabriken presentkort");
		}

		// need this to prompts email client only
		email.setType("message/rfc822");

		// The chooser lists only apps that accept the message/rfc822 type set above.
		startActivity(Intent.createChooser(email, context.getResources().getString(R.string.choose_email_client)));
		shared = true;
	}

	/**
	 * Shows the spinner, runs postOnWall off the UI thread, then opens ThankYouActivity in
	 * onPostExecute; because postOnWall catches its own exceptions, the thank-you screen opens
	 * whether or not the post succeeded.
	 */
	private class RunFacebookTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
			postOnWall(couponResult);
			return null;
		}

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Object o) {
			setSupportProgressBarIndeterminateVisibility(false);
			Intent i = new Intent(context, ThankYouActivity.class);
			i.putExtra("friend", friend);
			i.putExtra("coupon", coupon);
			startActivity(i);
		}

	}

	/**
	 * Rebuilds a Facebook client from the token and expiry that FriendActivity also reads from
	 * default shared preferences (keys access_token and access_expires). It posts only when that
	 * session is valid; otherwise it returns without posting, and any exception is only logged.
	 */
	public void postOnWall(CouponResult result) {
		try {
			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			SharedPreferences mPrefs;

			mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String access_token = mPrefs.getString("access_token", null);
			long expires = mPrefs.getLong("access_expires", 0);

			if (access_token != null) {
				facebook.setAccessToken(access_token);
			}
			if (expires != 0) {
				facebook.setAccessExpires(expires);
			}

			// An expiry of 0 is skipped above, so a missing stored value never overwrites the
			// client's own expiry.
			if (facebook.isSessionValid()) {

				String response = facebook.request("me");
				Bundle parameters = new Bundle();
				parameters.putString("picture", coupon.getImageUrl());
				parameters.putString("caption", FB_MSG);
				parameters.putString("name", FB_MSG_TITLE);
				parameters.putString("link", "http://www.giftcards.example/campaign/app");
				parameters.putString("type", "link");
				// Posts a link entry with the coupon image, the wall title and the wall message to
				// the friend's feed, addressed by the friend's id.
				response = facebook.request(friend.getId() + "/feed", parameters, "POST");

				// A blank or "false" reply is only logged; nothing is retried and the caller is
				// not told.
				if (response == null || response.equals("") || response.equals("false")) {
					Log.e("Error", "Blank response");
				}
			}
		} catch (Exception e) {
			Log.e("Error", e.toString());
			e.printStackTrace();

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item has no android.R.id.home id, so tapping it always takes the else branch
		// of onOptionsItemSelected.
		menu.add(context.getResources().getString(R.string.next)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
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

	/**
	 * Empty on purpose in effect: the back key, and the home item that calls this, leave the user
	 * on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			if (shared) {
				// For a friend not from the address book, with the wall box checked, the Facebook
				// post runs first and the task opens the next screen; otherwise the next screen
				// opens at once.
				if (!friend.isAddressbook() && postOnWall.isChecked()) {
					new RunFacebookTask().execute();

				} else {

					Intent i = new Intent(context, ThankYouActivity.class);
					i.putExtra("friend", friend);
					i.putExtra("coupon", coupon);
					startActivity(i);
				}
			} else {
				// Toast
				Toast toast = Toast.makeText(context, context.getResources().getString(R.string.share_before_next), Toast.LENGTH_LONG);
				toast.show();
			}

		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
