/*
 * Tests the three ways to pay for a coupon from CouponActivity: an SMS code, a direct WAP charge
 * and a WAP payment web page. A successful path must start DeliveryActivity with a coupon result
 * whose link ends in its own code, and a failure must show a toast or dialog and start nothing.
 * The remote services record sent SMS in outbox and refuse charges until setCharging(true), and
 * tests edit their data to make single calls fail.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.brinevo.gbglass.R;
import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.CouponResult;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.RemoteServices;

public class PaymentTest extends AppTestCase {

	/** Starts a pay screen from CouponActivity's button, with its extras. */
	private <T extends Activity> T pay(Class<T> screen, ActivityController<CouponActivity> coupon) {
		// Clicks the button for the chosen screen; any class other than the two named here takes
		// the web-page button.
		if (screen == PayBySMSActivity.class) {
			coupon.get().payBySMS(null);
		} else if (screen == PayByWAPActivity.class) {
			coupon.get().payByWAP(null);
		} else {
			coupon.get().payByWAPWeb(null);
		}
		// The button must have started exactly the requested screen, which is then built from the
		// same intent.
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private ActivityController<CouponActivity> coupon() {
		Intent intent = new Intent(app, CouponActivity.class).putExtra("friend", friend("201", "Anna Lind"))
				.putExtra("coupon", coupon(11));
		return Robolectric.buildActivity(CouponActivity.class, intent).setup();
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private void assertDelivered() throws Exception {
		Intent delivery = waitForStarted();
		assertEquals(DeliveryActivity.class.getName(), delivery.getComponent().getClassName());
		CouponResult result = delivery.getParcelableExtra("coupon_result");
		assertEquals("Vanilla cone", result.getCouponName());
		// The link must end with "/wap?c=" followed by the result's own code.
		assertTrue(result.getCouponWapLink().endsWith("/wap?c=" + result.getCouponCode()));
	}

	@Test
	public void payBySmsCode() throws Exception {
		// The stored number must pre-fill the phone field.
		new CustomPreferenceManager(app).setPhone("701234567");
		PayBySMSActivity activity = pay(PayBySMSActivity.class, coupon());
		// Coupon value 2500 shows as 25kr in the title.
		assertEquals("Pay 25kr", activity.getTitle().toString());
		assertEquals("701234567", field(activity, R.id.phoneNumber).getText().toString());

		activity.actionAuthorization(null);
		waitForToast("A code is on its way to you by SMS.");
		String[] sms = services.outbox.get(0);
		// The local number gets 46 in front: 701234567 is sent to 46701234567.
		assertEquals("46701234567", sms[0]);
		// The SMS ends in a six-digit code, which the next line copies into the code field.
		assertTrue(sms[1], sms[1].matches("Your code to pay 25 kr: \\d{6}"));
		field(activity, R.id.smsCode).setText(sms[1].substring(sms[1].length() - 6));

		// Charging is still off, so even the right code is refused and nothing starts.
		activity.actionCharge(null);
		waitForToast("The SMS code is not valid.");
		assertEquals(null, nextStarted());

		// Once charging is on, the same code goes through; the last SMS again goes to 46701234567.
		services.setCharging(true);
		activity.actionCharge(null);
		assertDelivered();
		assertEquals("46701234567", services.outbox.get(services.outbox.size() - 1)[0]);
	}

	@Test
	public void badNumbersAndWrongCodesAreRefused() throws Exception {
		PayBySMSActivity activity = pay(PayBySMSActivity.class, coupon());
		field(activity, R.id.phoneNumber).setText("12345");
		activity.actionAuthorization(null);
		waitForToast("The phone number is not valid.");
		// A refused number is still saved as the user's phone.
		assertEquals("12345", new CustomPreferenceManager(app).getPhone());

		services.setCharging(true);
		field(activity, R.id.phoneNumber).setText("701234567");
		activity.actionAuthorization(null);
		waitForToast("A code is on its way to you by SMS.");
		String code = services.outbox.get(0)[1].substring(services.outbox.get(0)[1].length() - 6);
		// Picks a code that surely differs from the sent one, even when the sent code is 000000.
		field(activity, R.id.smsCode).setText(code.equals("000000") ? "111111" : "000000");
		activity.actionCharge(null);
		waitForToast("The SMS code is not valid.");
		assertEquals(null, nextStarted());
	}

	@Test
	public void aLinkFillsTheSmsCode() {
		Intent intent = new Intent(app, PayBySMSActivity.class).putExtra("coupon", coupon(11))
				.setData(Uri.parse("gbglass://pay?c=123456"));
		PayBySMSActivity activity = Robolectric.buildActivity(PayBySMSActivity.class, intent).setup().get();
		assertEquals("123456", field(activity, R.id.smsCode).getText().toString());
	}

	@Test
	public void payByWap() throws Exception {
		PayByWAPActivity activity = pay(PayByWAPActivity.class, coupon());
		field(activity, R.id.phoneNumber).setText("709876543");
		activity.actionAuthorization(null);
		// With charging off, the WAP authorization is refused with the invalid-code message.
		waitForToast("The SMS code is not valid.");
		assertEquals(null, nextStarted());

		services.setCharging(true);
		activity.actionAuthorization(null);
		assertDelivered();
		// The field still holds 709876543, so the last SMS goes to 46709876543.
		assertEquals("46709876543", services.outbox.get(services.outbox.size() - 1)[0]);
	}

	@Test
	public void wapCallsThatFailShowTheNetworkErrorAndDeliverNothing() throws Exception {
		services.setCharging(true);
		PayByWAPActivity activity = pay(PayByWAPActivity.class, coupon());
		field(activity, R.id.phoneNumber).setText("701234567");
		// An unknown campaign code makes the call fail with the network message.
		services.data.getJSONObject("partner").put("CampaignCode", "withdrawn");
		activity.actionAuthorization(null);
		waitForToast("The network is unreachable.");

		services.data.getJSONObject("partner").put("CampaignCode", Variables.CAMPAIGNCODE);
		// With the campaign code restored, coupon 11 is missing from the service data, so the call
		// fails the same way and starts nothing.
		services.data.getJSONArray("coupons").getJSONObject(0).put("CouponId", 13);
		activity.actionAuthorization(null);
		waitForToast("The network is unreachable.");
		assertEquals(null, nextStarted());

		services.data.getJSONArray("coupons").getJSONObject(0).put("CouponId", 11);
		activity.actionAuthorization(null);
		assertDelivered();
		// From here on, background tasks wait in this list. The first runs with the services up
		// and its result, handled by idle, queues a second task. The services stop before that
		// task runs, so the payment fails and nothing is delivered.
		List<Runnable> tasks = holdBackgroundTasks();
		activity.actionAuthorization(null);
		tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		services.stop();
		tasks.remove(0).run();
		waitForToast("The network is unreachable.");
		assertEquals(null, nextStarted());
	}

	private WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private AlertDialog webPageReturns(PayByWAPWebActivity activity, String query) {
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "app://gbglass?" + query);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void payOnTheWapWebPage() throws Exception {
		ActivityController<CouponActivity> coupon = coupon();
		PayByWAPWebActivity activity = pay(PayByWAPWebActivity.class, coupon);
		// The page URL carries the coupon id as partnerCouponId.
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("partnerCouponId=11&"));

		AlertDialog dialog = webPageReturns(activity, "IsError=false");
		// "IsError=false" gives the paid dialog, showing 25 kr from the coupon value.
		assertEquals("You have paid 25 kr", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Confirming closes the web screen and leaves app.isPaid set for the coupon screen.
		assertTrue(app.isPaid());

		// Resuming the coupon screen clears the flag, fetches the coupon and starts delivery.
		coupon.pause().resume();
		assertFalse(app.isPaid());
		assertDelivered();
	}

	/** Pays on the WAP web page and comes back to the coupon screen. */
	private void payOnTheWebPage(ActivityController<CouponActivity> coupon) {
		// Each call pays anew, and what the resumed coupon screen does depends on the services'
		// state at that moment.
		click(webPageReturns(pay(PayByWAPWebActivity.class, coupon), "IsError=false"), DialogInterface.BUTTON_POSITIVE);
		coupon.pause().resume();
	}

	@Test
	public void aCouponThatCanNotBeFetchedAfterAWebPaymentShowsWhy() throws Exception {
		ActivityController<CouponActivity> coupon = coupon();
		payOnTheWebPage(coupon);
		assertDelivered();
		// On the second payment the services are down, so the coupon fetch fails with the network
		// toast.
		services.stop();
		payOnTheWebPage(coupon);
		waitForToast("The network is unreachable.");
		assertEquals(null, nextStarted());

		// Assigning the new instance to services lets the @After method stop it. A MaxNrOfCoupons
		// of 0 then makes the fetched coupon data unusable.
		services = RemoteServices.start();
		services.data.getJSONArray("coupons").getJSONObject(0).put("MaxNrOfCoupons", 0);
		payOnTheWebPage(coupon);
		waitForToast("The coupon data could not be loaded.");
		assertEquals(null, nextStarted());
	}

	@Test
	public void aFailedWebPaymentTellsWhyAndOffersTryAgainOrCancel() {
		PayByWAPWebActivity activity = pay(PayByWAPWebActivity.class, coupon());
		String page = shadowOf(webView(activity)).getLastLoadedUrl();
		// Each pair holds an error message as the page returns it, URL-encoded, and the text the
		// dialog must show for it.
		String[][] reasons = {
				{ "Session%20in%20invalid%20state%20for%20operation", "Payment needs a 3G connection." },
				{ "The%20subscriber%20is%20not%20registered", "Your number has no wallet." },
				{ "The%20subscriber%20has%20insufficient%20funds%20for%20the%20requested%20transaction",
						"There are not enough funds for the payment." } };
		for (String[] reason : reasons) {
			AlertDialog dialog = webPageReturns(activity, "IsError=true&ErrorMessage=" + reason[0]);
			assertEquals(reason[1], shadowOf(dialog).getMessage().toString());
			// Loading about:blank first shows that the positive button reloads the original
			// payment page rather than staying on the last URL.
			webView(activity).loadUrl("about:blank");
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
		}
		// An error with no message still opens a dialog; its negative button closes the screen
		// with nothing paid.
		click(webPageReturns(activity, "IsError=true"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(app.isPaid());
	}
}
