/*
 * Builds a two-tab home screen on the activity's TabHost. The "friends" tab hosts
 * FragmentFriendsTable as a whole activity under the birthdays label, and the "news" tab hosts
 * FragmentRss under the news label.
 */
package com.welvarix.icecream;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.brinevo.gbglass.R;
import com.welvarix.icecream.database.fragments.FragmentFriendsTable;
import com.welvarix.icecream.database.fragments.FragmentRss;

/**
 * Home screen: one tab for the friends' coming birthdays and one for the news.
 */
public class HomeTabs extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("friends").setIndicator(getString(R.string.birthdays))
				.setContent(new Intent(this, FragmentFriendsTable.class)));

		Intent news = new Intent(this, FragmentRss.class);
		// FragmentRss takes its screen title from this extra, and HomeTest expects that title to
		// read "News".
		news.putExtra("title", getString(R.string.news));
		tabHost.addTab(tabHost.newTabSpec("news").setIndicator(getString(R.string.news)).setContent(news));
	}
}
