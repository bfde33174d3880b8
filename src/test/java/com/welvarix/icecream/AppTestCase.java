package com.welvarix.icecream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.RemoteServices;

/**
 * Shared set-up of the app's tests: the remote services stand-in, the app's database, a signed-in
 * user and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected RemoteServices services;
	protected IceCreamApp app;

	@Before
	public void startServices() throws Exception {
		// A fresh RemoteServices and a freshly initialised app for every test, services first.
		services = RemoteServices.start();
		app = (IceCreamApp) RuntimeEnvironment.getApplication();
		new InitApplication().init(app, app);
	}

	@After
	public void stopServices() {
		// Stops whatever the field holds last. A test that starts new services must assign them to
		// this field so they are stopped here too.
		services.stop();
	}

	/** Runs the main looper, its clock a tenth of a second further each round, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 rounds of 100 ms looper time give 30 s of app clock. The 20 ms real sleeps give
		// about 6 s of wall time before the test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			// idleFor only moves the looper's own clock. This real pause lets background threads,
			// such as network calls, make progress.
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits until the latest toast shows text, then clears the toasts. */
	protected static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Cleared so the next waitForToast cannot match this same toast again.
		ShadowToast.reset();
	}

	/** Holds the app's background tasks from now on, for the test to run each in its turn. */
	protected static List<Runnable> holdBackgroundTasks() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// From here on AsyncTasks land in this list and run only when the test runs them. Their
		// results still reach the main looper only when it is idled.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	/** Saves the signed-in user "100" and friends 201, 202, … with the given birthdays, as sign-in does. */
	protected User saveUser(String... birthdays) {
		User me = new User();
		me.setId("100");
		me.setName("Alex Berg");
		me.save(app.getDbAdapter());
		// The signed-in user is found through this saved id, as sign-in stores it.
		new CustomPreferenceManager(app).setCurrentUserId("100");
		for (int i = 0; i < birthdays.length; i++) {
			// Ids are "20" plus the index, so the tenth friend gets "2010", not "210".
			User friend = friend("20" + (i + 1), "Friend" + (i + 1) + " Last");
			friend.setBirthday(birthdays[i]);
			friend.setFriendId("100");
			friend.save(app.getDbAdapter());
		}
		return me;
	}

	protected static User friend(String id, String name) {
		User friend = new User();
		friend.setId(id);
		friend.setName(name);
		return friend;
	}

	/** A coupon of the stand-in's data (11 is the vanilla cone), as FriendActivity reads it. */
	protected static Coupon coupon(int id) {
		Coupon coupon = new Coupon();
		coupon.setCouponId(id);
		coupon.setName("Vanilla cone");
		coupon.setValue("2500");
		// Only the id follows the argument. Name, value and stores are always those of coupon 11.
		coupon.getStores().add("Stockholm");
		coupon.getStores().add("Gothenburg");
		return coupon;
	}

	/** Saves a valid Facebook session, as sign-in does. */
	protected void signIn() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "token")
				.putLong("access_expires", System.currentTimeMillis() + 3600 * 1000).commit();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected Intent waitForStarted() throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each intent out once, so the first non-null one is kept in
		// the array. A lambda cannot assign a local variable.
		waitFor(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** The texts of the shown text views below view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Hidden and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
