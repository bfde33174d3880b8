/*
 * Tests FragmentFriendsTable. It sorts the signed-in user's friends by coming birthday into Today,
 * This month, Next month and Later on sections, drops empty sections, caps Later on, and opens
 * FriendActivity on a click. Birthdays are built from the real current date, so the tests hold on
 * any day.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinevo.gbglass.R;
import com.welvarix.icecream.database.fragments.FragmentFriendsTable;
import com.welvarix.icecream.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendsListTest extends AppTestCase {
	private final Calendar today = Calendar.getInstance();

	/** A birthday the given number of months after today's month, on the given day. */
	private String birthday(int months, int day) {
		// Calendar months run 0 to 11: adding, taking mod 12 and adding 1 wraps past December into
		// the 1-based month of the M/D/1990 text. In March (2) with 11 months added, (2+11)%12+1
		// gives 2, February.
		return ((today.get(Calendar.MONTH) + months) % 12 + 1) + "/" + day + "/1990";
	}

	private FragmentFriendsTable open() {
		return Robolectric.setupActivity(FragmentFriendsTable.class);
	}

	private ViewGroup sections(FragmentFriendsTable activity) {
		return (ViewGroup) activity.findViewById(R.id.parent_layout);
	}

	@Test
	public void friendsAreSortedIntoTheComingBirthdaySections() throws Exception {
		int day = today.get(Calendar.DAY_OF_MONTH);
		// Friend2 gets another day of the current month (the 2nd when today is the 1st), and the
		// last friend has no birthday and appears in no section.
		saveUser(birthday(0, day), birthday(0, day == 1 ? 2 : 1), birthday(1, 15), birthday(2, 15),
				birthday(3, 15), birthday(4, 15), birthday(5, 15), "");
		FragmentFriendsTable activity = open();

		ViewGroup sections = sections(activity);
		// Eight friends fill exactly four sections; the empty birthday adds none.
		assertEquals(4, sections.getChildCount());
		assertEquals(Arrays.asList("Today", "Friend1"), texts(sections.getChildAt(0)));
		assertEquals(Arrays.asList("This month", "Friend2"), texts(sections.getChildAt(1)));
		assertEquals(Arrays.asList("Next month", "Friend3"), texts(sections.getChildAt(2)));
		ViewGroup laterOn = (ViewGroup) sections.getChildAt(3);
		assertEquals(Arrays.asList("Later on", "Friend4", "Friend5", "Friend6", "Friend7"), texts(laterOn));
		// After the heading at index 0, Later on lays names out in rows of three, so four names
		// give a row of three and a row of one.
		assertEquals(3, ((ViewGroup) laterOn.getChildAt(1)).getChildCount());
		assertEquals(1, ((ViewGroup) laterOn.getChildAt(2)).getChildCount());

		((ViewGroup) ((ViewGroup) sections.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		// The first name under Today is Friend1, id 201, which the click passes on as the friend
		// extra.
		Intent intent = nextStarted();
		assertEquals(FriendActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("201", ((User) intent.getParcelableExtra("friend")).getId());

		// The click pushes a fragment; idling runs the pending transaction, after which the back
		// stack holds one entry and the sections are unchanged.
		activity.findViewById(R.id.new_fragment).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(4, sections(activity).getChildCount());
	}

	@Test
	public void emptySectionsGoAndLaterOnShowsFifteen() {
		List<String> birthdays = new ArrayList<String>();
		// Seventeen birthdays on the 10th, spread from 2 to 10 months ahead, so none fall in
		// Today, This month or Next month.
		for (int i = 0; i < 17; i++) {
			birthdays.add(birthday(2 + i % 9, 10));
		}
		saveUser(birthdays.toArray(new String[0]));
		ViewGroup sections = sections(open());

		assertEquals(1, sections.getChildCount());
		assertEquals("Later on", texts(sections).get(0));
		// Sixteen texts are the heading plus fifteen names, so two of the seventeen friends are
		// left out.
		assertEquals(16, texts(sections).size());
		// The heading plus five rows of three.
		assertEquals(6, ((LinearLayout) sections.getChildAt(0)).getChildCount());
	}

	@Test
	public void upcomingBirthdaysFollowTheCalendarFromToday() {
		// Saved out of calendar order. Later on must sort by how soon each birthday comes:
		// Friend2, then Friend4 on the 10th before Friend3 on the 15th of the same month, then
		// Friend1.
		saveUser(birthday(4, 15), birthday(2, 15), birthday(3, 15), birthday(3, 10));
		View laterOn = sections(open()).getChildAt(0);
		assertEquals(Arrays.asList("Later on", "Friend2", "Friend4", "Friend3", "Friend1"), texts(laterOn));
	}
}
