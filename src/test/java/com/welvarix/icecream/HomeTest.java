/*
 * Checks that HomeTabs registers both tabs with the right labels and content intents. It then
 * starts each content activity from its own intent: the birthdays list must show the saved friend,
 * and the news screen must take its title from the intent and fill its list.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.welvarix.icecream.database.fragments.FragmentFriendsTable;
import com.welvarix.icecream.database.fragments.FragmentRss;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class HomeTest extends AppTestCase {

	@Test
	public void homeOpensTheBirthdaysAndTheNews() throws Exception {
		// One saved friend gives the birthdays tab a name to show, whatever section its birthday
		// falls in.
		saveUser("01/01/1990");
		HomeTabs home = Robolectric.setupActivity(HomeTabs.class);
		ShadowTabHost tabs = shadowOf(home.getTabHost());

		ShadowTabHost.ShadowTabSpec birthdays = shadowOf(tabs.getSpecByTag("friends"));
		assertEquals("Birthdays", birthdays.getIndicatorLabel());
		Intent intent = birthdays.getContentAsIntent();
		assertEquals(FragmentFriendsTable.class.getName(), intent.getComponent().getClassName());
		Activity friends = Robolectric.buildActivity(FragmentFriendsTable.class, intent).setup().get();
		assertTrue(texts(friends.getWindow().getDecorView()).contains("Friend1"));

		ShadowTabHost.ShadowTabSpec news = shadowOf(tabs.getSpecByTag("news"));
		assertEquals("News", news.getIndicatorLabel());
		intent = news.getContentAsIntent();
		assertEquals(FragmentRss.class.getName(), intent.getComponent().getClassName());
		Activity rss = Robolectric.buildActivity(FragmentRss.class, intent).setup().get();
		assertEquals("News", rss.getTitle().toString());
		ListView list = (ListView) rss.findViewById(com.brinevo.gbglass.R.id.list);
		// The news list fills with the services' two items once the background download finishes.
		waitFor(() -> list.getAdapter().getCount() == 2);
	}
}
