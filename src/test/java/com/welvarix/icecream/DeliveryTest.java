/*
 * Tests the screens that follow payment. DeliveryActivity shows the paid coupon, records a history
 * entry, sends the coupon link by SMS or e-mail and can post on the friend's Facebook wall.
 * ThankYouActivity posts on the user's own wall and returns home. Each test builds the activity
 * from intent extras, then checks the started intents, the toasts and the entries added to
 * Facebook.posts.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.welvarix.icecream.model.CouponResult;
import com.welvarix.icecream.model.History;
import com.welvarix.icecream.model.User;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class DeliveryTest extends AppTestCase {
	/**
	 * Link placed in the coupon result; the SMS and e-mail texts must end with it.
	 */
	private static final String LINK = "http://127.0.0.1:1/wap?c=12345678";

	/**
	 * Starts DeliveryActivity with the friend, coupon 11 and a result holding code 12345678 and
	 * LINK, the extras PaymentTest sees passed on after a payment.
	 */
	private DeliveryActivity deliver(User friend) {
		CouponResult result = new CouponResult();
		result.setCouponCode("12345678");
		result.setCouponWapLink(LINK);
		Intent intent = new Intent(app, DeliveryActivity.class).putExtra("friend", friend).putExtra("coupon", coupon(11))
				.putExtra("coupon_result", result);
		return Robolectric.buildActivity(DeliveryActivity.class, intent).setup().get();
	}

	private ThankYouActivity thankYou() {
		Intent intent = new Intent(app, ThankYouActivity.class).putExtra("friend", friend("201", "Anna Lind"))
				.putExtra("coupon", coupon(11));
		return Robolectric.buildActivity(ThankYouActivity.class, intent).setup().get();
	}

	/**
	 * Simulates a tap on menu item 1, which these tests use as the step forward.
	 */
	private static void next(DeliveryActivity activity) {
		activity.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(1)));
	}

	private String startedClass() {
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void theCouponIsSharedThenPostedOnTheFriendsWall() throws Exception {
		signIn();
		DeliveryActivity activity = deliver(friend("201", "Anna Lind"));
		List<String> texts = texts(activity.findViewById(R.id.parentLayout));
		// The value "2500" from coupon(11) must appear as "25 kr paid", so the value counts
		// hundredths.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Vanilla cone", "25 kr paid", "Post on Anna Lind's wall")));
		// Opening the screen by itself must already have saved a history entry for the friend.
		assertEquals("Anna Lind", History.loadHistory(app).get(0).getFriendName());

		// Moving on before sending anything may only show a toast and start nothing.
		next(activity);
		assertEquals("Send the coupon by SMS or e-mail first.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		activity.sendBySMS(null);
		assertEquals("Here is your ice cream! " + LINK, nextStarted().getStringExtra("sms_body"));
		activity.sendByEmail(null);
		// The e-mail intent arrives wrapped inside EXTRA_INTENT, as a chooser wraps its target.
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Here is your ice cream! " + LINK, email.getStringExtra(Intent.EXTRA_TEXT));

		((CheckBox) activity.findViewById(R.id.postOnWall)).setChecked(true);
		// Counts the posts first, so that the wait and the check look only at the post this step
		// adds.
		int posts = Facebook.posts.size();
		next(activity);
		waitFor(() -> Facebook.posts.size() > posts);
		// "to" carries the friend's id, so the post targets that friend's wall; only after the
		// post does ThankYouActivity start.
		assertEquals("201", Facebook.posts.get(posts).getString("to"));
		assertEquals(ThankYouActivity.class.getName(), waitForStarted().getComponent().getClassName());
	}

	@Test
	public void anAddressBookFriendGetsNoFacebookBlock() {
		User friend = friend("0", "Per Ek");
		friend.setAddressbook(true);
		friend.setPhone("0701234567");
		DeliveryActivity activity = deliver(friend);
		// An address-book friend gets no wall-post block at all, so the view is absent rather than
		// hidden.
		assertNull(activity.findViewById(R.id.facebookLayout));

		activity.sendBySMS(null);
		// With a phone number set, the SMS intent targets it through an sms: URI.
		assertEquals("sms:0701234567", nextStarted().getData().toString());
		next(activity);
		assertEquals(ThankYouActivity.class.getName(), startedClass());
	}

	@Test
	public void thankYouPostsOnTheWallAndGoesHome() throws Exception {
		signIn();
		ThankYouActivity activity = thankYou();
		// Signed in, the public post succeeds, its message names the friend, and the activity
		// finishes after starting HomeTabs.
		activity.sendPublicPost(null);
		waitForToast("Posted on the wall.");
		String post = Facebook.posts.get(Facebook.posts.size() - 1).getString("message");
		assertTrue(post, post.startsWith("I just sent Anna Lind an ice cream with"));
		assertEquals(HomeTabs.class.getName(), startedClass());
		assertTrue(activity.isFinishing());

		// A fresh ThankYouActivity checks the plain home button on its own.
		thankYou().goHome(null);
		assertEquals(HomeTabs.class.getName(), startedClass());
	}

	@Test
	public void aRefusedPostShowsTheErrorAndRetry() throws Exception {
		// With no signIn, no session is stored and the post is refused; the button turns into
		// Retry and nothing starts.
		ThankYouActivity activity = thankYou();
		activity.sendPublicPost(null);
		waitForToast("The post could not be published on Facebook.");
		assertEquals("Retry", ((Button) activity.findViewById(R.id.btnSendPublicMessage)).getText().toString());
		assertNull(nextStarted());
	}

	@Test
	public void historyListsTheNewestGiftFirst() {
		// Two entries are saved in turn, and loadHistory must return the later one first.
		for (String name : new String[] { "Anna Lind", "Per Ek" }) {
			History history = new History();
			history.setFriendName(name);
			history.setCouponName("Vanilla cone");
			history.save(app.getDbAdapter());
		}
		List<History> histories = History.loadHistory(app);
		assertEquals(2, histories.size());
		assertEquals("Per Ek", histories.get(0).getFriendName());
		assertEquals("Anna Lind", histories.get(1).getFriendName());
	}
}
