/*
 * Tests FragmentRss, which downloads news items, stores them in the database and lists their
 * titles. It also tests DefaultDetailView, which opens an item as HTML in a web view, follows
 * links inside that view and goes back through the view's history.
 */
package com.welvarix.icecream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinevo.gbglass.R;
import com.welvarix.icecream.database.fragments.FragmentRss;
import com.welvarix.icecream.model.BasicItemList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewsTest extends AppTestCase {

	private ActivityController<FragmentRss> news() {
		return Robolectric.buildActivity(FragmentRss.class, new Intent(app, FragmentRss.class).putExtra("title", "News")).setup();
	}

	private ListView openNews() {
		return (ListView) news().get().findViewById(R.id.list);
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void newsIsDownloadedStoredListedAndOpened() throws Exception {
		ListView list = openNews();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("New flavour: salted caramel", title(list, 0));
		// The download must also have been stored under Variables.BLOG_JSON.
		assertTrue(new BasicItemList().getItem(Variables.BLOG_JSON, app.getDbAdapter()));

		// The second screen shows both items without any wait.
		ListView again = openNews();
		assertEquals(2, again.getAdapter().getCount());
		assertEquals("Summer opening hours", title(again, 1));

		again.performItemClick(null, 1, 1);
		Intent intent = nextStarted();
		assertEquals(DefaultDetailView.class.getName(), intent.getComponent().getClassName());
		DefaultDetailView article = Robolectric.buildActivity(DefaultDetailView.class, intent).setup().get();
		assertEquals("Summer opening hours", article.getTitle().toString());
		WebView webView = (WebView) article.findViewById(R.id.webview);
		// The article body is loaded as HTML data, not as a URL.
		assertEquals("<p>Open every day from 10 to 22.</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);

		// A link tapped inside the article loads in the same web view.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/more");
		assertEquals("http://localhost/more", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).pushEntryToHistory("about:blank");
		shadowOf(webView).pushEntryToHistory("http://localhost/more");
		// With two history entries, Back steps back in the web view once and the activity keeps
		// running.
		article.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(article.isFinishing());
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void aRecreatedNewsScreenShowsOneList() {
		// Recreating the screen must not add a second list on top of the restored one.
		ActivityController<FragmentRss> news = news().recreate();
		assertEquals(1, ((ViewGroup) news.get().findViewById(R.id.simple_fragment)).getChildCount());
	}

	@Test
	public void withTheServerDownTheListStaysAsItWas() throws Exception {
		ListView list = openNews();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// With the server down, a new screen must keep the stored items; the sleep gives the
		// failing download time to finish first.
		services.stop();

		ListView again = openNews();
		Thread.sleep(500);
		// A condition that is already true still idles the main looper once, so any posted result
		// lands before the checks.
		waitFor(() -> true);
		assertEquals(2, again.getAdapter().getCount());
		assertEquals("New flavour: salted caramel", title(again, 0));
	}
}
