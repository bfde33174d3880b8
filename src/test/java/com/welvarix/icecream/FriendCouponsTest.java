/*
 * Tests FriendActivity, which downloads the coupon list in a background task, shows two texts per
 * coupon and, on a click, opens CouponActivity with the friend and the chosen coupon. Further
 * tests cover an unreadable coupon and an unreachable server.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.brinevo.gbglass.R;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.User;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendCouponsTest extends AppTestCase {

	private FriendActivity open() {
		Intent intent = new Intent(app, FriendActivity.class).putExtra("friend", friend("201", "Anna Lind"));
		return Robolectric.buildActivity(FriendActivity.class, intent).setup().get();
	}

	@Test
	public void couponsAreListedAndOpenCouponActivity() throws Exception {
		FriendActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Vanilla cone", "One vanilla cone"), texts(list.getAdapter().getView(0, null, list)));
		assertEquals(Arrays.asList("Strawberry sundae", "One strawberry sundae"), texts(list.getAdapter().getView(1, null, list)));

		// Position 1 is the second coupon; it must arrive with id 12 and its single store, which
		// covers the Parcelable round trip.
		list.performItemClick(null, 1, 1);
		Intent intent = nextStarted();
		assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Anna Lind", ((User) intent.getParcelableExtra("friend")).getName());
		Coupon coupon = intent.getParcelableExtra("coupon");
		assertEquals(12, coupon.getCouponId());
		assertEquals(Arrays.asList("Stockholm"), coupon.getStores());
	}

	@Test
	public void couponsReachTheListOnTheUiThreadAndAnUnreadableOneIsReported() throws Exception {
		// An empty string where a number is expected makes the first coupon unreadable, yet the
		// second must still be listed.
		services.data.getJSONArray("coupons").getJSONObject(0).put("MaxNrOfCoupons", "");
		List<Runnable> tasks = holdBackgroundTasks();
		ListView list = (ListView) open().findViewById(R.id.list);
		// Running the held download by hand shows that the list stays empty until its result
		// reaches the main looper, which waitForToast then runs.
		tasks.remove(0).run();
		assertEquals(0, list.getAdapter().getCount());
		waitForToast("The coupons could not be downloaded.");
		assertEquals(Arrays.asList("Strawberry sundae", "One strawberry sundae"), texts(list.getAdapter().getView(0, null, list)));
	}

	@Test
	public void withTheServerDownNetworkUnreachableShows() throws Exception {
		// With the services stopped before opening, the download fails with the network message.
		services.stop();
		open();
		waitForToast("The network is unreachable.");
	}
}
