/*
 * Activity that loads the URL from the fileUrl extra into a WebView and closes when the action
 * bar's up arrow is pressed.
 */
package com.peldevik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevik.R;

/**
 * Shows a results HTML file, given as the fileUrl extra. Its links open in the same view.
 */
public class ResultsWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xprt_help_webview);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webview = (WebView) findViewById(R.id.webkit);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webview.loadUrl(getIntent().getStringExtra("fileUrl"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow only finishes, which returns to whichever activity started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
