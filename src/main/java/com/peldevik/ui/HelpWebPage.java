/*
 * Shows one bundled HTML page in a WebView: the about page or the user manual, picked by the
 * "HELP_OR_ABOUT" intent extra. The window title is built from the app name, the package version
 * name and the section label. Pressing Up clears the WebView's cache and history and then closes
 * the activity.
 */
package com.peldevik.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevik.R;

public class HelpWebPage extends Activity {

	/**
	 * Expected to be "about" or "help". Any other value loads no page, and the title stays as set
	 * by the package lookup.
	 */
	private String helpOrAbout;
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xprt_help_webview);

		helpOrAbout = getIntent().getStringExtra("HELP_OR_ABOUT");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		PackageInfo mPackageInfo = null;
		PackageManager mPackageManager = this.getPackageManager();
		// If the package lookup fails, the title falls back to the app name alone.
		try {
			mPackageInfo = mPackageManager.getPackageInfo(this.getPackageName(), 0);
			final String title = this.getString(R.string.app_name) + " " + mPackageInfo.versionName;
			this.setTitle(title);
		} catch (PackageManager.NameNotFoundException e) {
			final String title = this.getString(R.string.app_name);
			this.setTitle(title);
		}

		webview = (WebView) findViewById(R.id.webkit);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Returning false from shouldOverrideUrlLoading keeps tapped links loading inside this
		// WebView instead of passing them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		// Each branch replaces the earlier title with app name, space, version name, " | " and the
		// section label, then loads the matching asset page.
		if (helpOrAbout.equals("about")) {
			final String title = this.getString(R.string.app_name) + " "
					+ mPackageInfo.versionName + " | "
					+ this.getString(R.string.menu_about);
			this.setTitle(title);
			webview.loadUrl("file:///android_asset/about.html");
		}
		if (helpOrAbout.equals("help")) {
			final String title = this.getString(R.string.app_name) + " "
					+ mPackageInfo.versionName + " | "
					+ this.getString(R.string.menu_help);
			this.setTitle(title);
			webview.loadUrl("file:///android_asset/user_manual.html");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Passing true also removes the cache's disk files, and history is cleared before the
			// activity finishes.
			webview.clearCache(true);
			webview.clearHistory();
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
