/*
 * Robolectric tests of the premium-call flow in CouponActivity, run against the services object
 * from AppTestCase. Each test opens the activity with a friend and a coupon in its intent. It
 * waits until the call button is enabled, presses it through sendCoupon, and reads the order code
 * from the tel: URI of the ACTION_CALL intent. Paying that code and then pausing and resuming the
 * activity should deliver the coupon link (a wall post or an SMS, depending on the friend), open
 * ThankYouActivity and record the sale in History. The last two tests cover an order that is never
 * paid, and an unknown coupon together with a device that has no network.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;

import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.welvarix.icecream.model.History;
import com.welvarix.icecream.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PremiumCallTest extends AppTestCase {

	/**
	 * setup() takes the activity through create, start and resume, so its views exist before the
	 * test reads them.
	 */
	private ActivityController<CouponActivity> open(User friend, int couponId) {
		Intent intent = new Intent(app, CouponActivity.class).putExtra("friend", friend).putExtra("coupon", coupon(couponId));
		return Robolectric.buildActivity(CouponActivity.class, intent).setup();
	}

	private Button button(CouponActivity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	/** Opens the coupon, waits for its order and calls; returns the order code. */
	private String call(ActivityController<CouponActivity> controller) throws Exception {
		CouponActivity activity = controller.get();
		waitFor(() -> button(activity, R.id.btnCall).isEnabled());
		// The method is called directly with null instead of through a button click.
		activity.sendCoupon(null);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial string is the premium number, a comma and the order code. For example,
		// tel:0939100100,123456 yields 123456. The comma is a dialling pause, so the code is keyed
		// in after the call connects.
		assertTrue(call.getData().toString().startsWith("tel:0939100100,"));
		return call.getData().toString().substring("tel:0939100100,".length());
	}

	@Test
	public void aPaidCallPostsTheLinkToTheFacebookFriend() throws Exception {
		// Only this test signs in, because the link goes to a Facebook friend. The address-book
		// case below is sent by SMS without a session.
		signIn();
		ActivityController<CouponActivity> controller = open(friend("201", "Anna Lind"), 11);
		CouponActivity activity = controller.get();
		assertEquals("Vanilla cone", ((TextView) activity.findViewById(R.id.txtCouponName)).getText().toString());
		assertEquals("Pay 25 kr", ((TextView) activity.findViewById(R.id.txtValue)).getText().toString());
		assertEquals("Stores: Stockholm, Gothenburg", ((TextView) activity.findViewById(R.id.txtStores)).getText().toString());

		// payOrder ignores codes the services did not issue, so this relies on call returning the
		// real order code.
		services.payOrder(call(controller));
		// Pausing and resuming stands in for coming back from the phone call. The tests expect the
		// order to be checked on resume.
		controller.pause().resume();
		waitForToast("Posted on the wall.");

		String post = Facebook.posts.get(Facebook.posts.size() - 1).getString("message");
		// The message must contain the WAP link with an eight-digit coupon code on the loopback
		// server, with a space and more text on each side.
		assertTrue(post, post.matches(".* http://127\\.0\\.0\\.1:\\d+/wap\\?c=\\d{8} .*"));
		assertEquals(ThankYouActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Anna Lind", History.loadHistory(app).get(0).getFriendName());
	}

	@Test
	public void aPaidCallSendsTheLinkByTextToAnAddressBookFriend() throws Exception {
		User friend = friend("0", "Per Ek");
		// Setting addressbook and a phone number makes this friend one reached by SMS rather than
		// through Facebook.
		friend.setAddressbook(true);
		friend.setPhone("0701234567");
		ActivityController<CouponActivity> controller = open(friend, 11);

		services.payOrder(call(controller));
		controller.pause().resume();
		waitForToast("SMS sent.");

		SmsManager smsManager = SmsManager.getDefault();
		assertEquals("0701234567", shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(shadowOf(smsManager).getLastSentTextMessageParams().getText().contains("/wap?c="));
		assertEquals(ThankYouActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Vanilla cone", History.loadHistory(app).get(0).getCouponName());
	}

	@Test
	public void anUnpaidOrderIsPolledFiveTimesThenOffersRetry() throws Exception {
		ActivityController<CouponActivity> controller = open(friend("201", "Anna Lind"), 11);
		// The order is created and dialled but never paid, so every check should answer that it is
		// not processed.
		call(controller);
		controller.pause().resume();
		CouponActivity activity = controller.get();
		assertTrue(!button(activity, R.id.btnRetry).isEnabled());

		waitFor(() -> button(activity, R.id.btnRetry).isEnabled());
		assertEquals("The order has not been processed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Call again", button(activity, R.id.btnCall).getText().toString());
		// A second resume must not start polling again: retry stays enabled and nothing reaches
		// History.
		controller.pause().resume();
		assertTrue("coming back polls no more", button(activity, R.id.btnRetry).isEnabled());
		assertEquals(0, History.loadHistory(app).size());
	}

	@Test
	public void refusedOrderAndNoNetworkShowTheirErrors() throws Exception {
		open(friend("201", "Anna Lind"), 99);
		waitForToast("The coupon data could not be loaded.");

		CouponActivity activity = open(friend("201", "Anna Lind"), 11).get();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are set to DISCONNECTED so that neither can serve as a connection.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		activity.sendCoupon(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Turn on mobile data or Wi-Fi and try again.", shadowOf(dialog).getMessage().toString());
		// With no network, the dialog is shown instead of the call, so no activity is started.
		assertEquals(null, nextStarted());
	}
}
