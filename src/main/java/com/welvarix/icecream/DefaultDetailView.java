/*
 * Shows HTML passed in the intent's "content" extra in a JavaScript-enabled WebView, titled by the
 * optional "title" extra. Clicked links load inside the same view instead of a browser, and the
 * back key steps back through that view's history before leaving the screen. A spinner stays
 * visible while a page loads.
 */
package com.welvarix.icecream;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.welvarix.icecream.model.DataModel;

public class DefaultDetailView extends SherlockActivity {
	private WebView mWebView;
	DataModel dataModel;
	boolean isItem;
	boolean status;

	IceCreamApp iceCreamApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webview);

		setSupportProgressBarIndeterminateVisibility(false);

		iceCreamApp = (IceCreamApp) getApplicationContext();
		// Initializes the shared application state when isInit reports it is not yet ready.
		if (!iceCreamApp.isInit()) {
			InitApplication is = new InitApplication();
			is.init(this.iceCreamApp, this.getBaseContext());
		}

		getSupportActionBar();

		Intent intent = getIntent();
		// The intent must carry extras; b is used without a null check.
		Bundle b = intent.getExtras();

		if (b.containsKey("title")) {
			setTitle(b.getString("title"));
		}

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			// Every progress update shows the spinner; it is hidden only when progress reaches
			// 100.
			public void onProgressChanged(WebView view, int progress) {
				setSupportProgressBarIndeterminateVisibility(true);
				if (progress == 100) {
					setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		});
		mWebView.setWebViewClient(new OpenRatiokWebViewClient());

		if (b.containsKey("content")) {
			// Without a "content" extra the view stays empty.
			mWebView.loadDataWithBaseURL(null, b.getString("content"), "text/html", "UTF-8", null);

		}

	}

	private class OpenRatiokWebViewClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView.
			boolean doNotOpenInBrowser = true;
			view.loadUrl(url);
			return doNotOpenInBrowser;
		}
	}

	// Handles the hardware back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves the screen only when the WebView has no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
