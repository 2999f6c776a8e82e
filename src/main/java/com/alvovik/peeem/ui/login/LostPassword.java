/*
 * Opens the page named in the "url" extra in a full-screen WebView; without a url, the screen
 * closes at once.
 */
package com.alvovik.peeem.ui.login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovik.peeem.tools.PMActivity;

/**
 * Shows the lost-password page given in the "url" extra.
 */
public class LostPassword extends PMActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		if (url == null) {
			finish();
			// Returning right after finish keeps the rest of onCreate from running with a null
			// url.
			return;
		}
		WebView web = new WebView(this);
		// Links of the page open here, not in another app.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(url);
	}
}
