/*
 * Starts WebViewActivity from the given Activity, passing the url and title under the "url" and
 * "title" extras that its onCreate reads. The single instance keeps no state.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the SDK's web pages in WebViewActivity.
 */
public class WebManager {

	private static final WebManager instance = new WebManager();

	public static WebManager getInstance() {
		return instance;
	}

	public void load(Activity activity, String url, String title) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}
}
