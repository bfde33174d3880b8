/*
 * Robolectric tests of MainActivity's Facebook sign-in. A fresh start shows the sign-in button and
 * opens nothing. Pressing the button should save the user id, the profile, seven friends and the
 * access token, then open HomeTabs. A saved valid session skips the button and goes to HomeTabs at
 * once.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends AppTestCase {

	private Button signInButton(MainActivity activity) {
		// The button is found by position: the first child of the first view in the content frame.
		// Reordering that layout breaks this lookup.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (Button) screen.getChildAt(0);
	}

	@Test
	public void startShowsTheSignInButton() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Sign in with Facebook", signInButton(activity).getText().toString());
		assertEquals(null, nextStarted());
	}

	@Test
	public void signInSavesTheUserAndFriendsAndOpensHome() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		signInButton(activity).performClick();
		// The test waits until the activity is finishing, which it expects once sign-in completes,
		// before checking what was saved.
		waitFor(() -> activity.isFinishing());

		assertEquals(HomeTabs.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("100", new CustomPreferenceManager(app).getCurrentUserId());
		User me = User.getCurrentUser(app, "100");
		assertEquals("Alex Berg", me.getName());
		assertEquals("0", me.getFriendId());
		assertEquals(7, me.loadFriends(app).size());
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", null));
	}

	@Test
	public void aSavedValidSessionGoesStraightHome() {
		signIn();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.isFinishing());
		assertEquals(HomeTabs.class.getName(), nextStarted().getComponent().getClassName());
	}
}
