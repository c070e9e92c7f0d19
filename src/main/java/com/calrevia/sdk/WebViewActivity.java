package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener.BindListener;
import com.calrevia.sdkbase.define.CalreviaListener.SwitchListener;

import org.json.JSONObject;

/**
 * Shows the page of the "url" extra under the "title" extra. The SDK's own pages call back into
 * the SDK through the "CalreviaSDK" JavaScript object, and get the results of bind and switch
 * through their calreviaCallback(action, result, msg) function.
 */
public class WebViewActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new SdkBridge(), "CalreviaSDK");
		setContentView(webView);
		setTitle(getIntent().getStringExtra("title"));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// channel logins started from a page report back here
		CalreviaProxy.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	private void callPage(final String action, final int result, final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript("calreviaCallback(" + JSONObject.quote(action) + ","
						+ result + "," + JSONObject.quote(msg) + ")", null);
			}
		});
	}

	private class SdkBridge implements BindListener, SwitchListener {

		/** bind and switch both answer here; the page learns which from the action. */
		private String action = "";

		@Override
		public void onComplete(int result, String msg) {
			callPage(action, result, msg);
		}

		@JavascriptInterface
		public String getExtData() {
			return CalreviaConf.getInstance().getWebViewExtData();
		}

		@JavascriptInterface
		public void logOffResult(int code, String msg) {
			Calrevia.logOffClose(code, msg);
			finish();
		}

		@JavascriptInterface
		public void bindAccount(String payload) {
			action = "bindAccount";
			AccountManager.getInstance().bindCalreviaAccount(payload, this);
		}

		@JavascriptInterface
		public void switchAccount(String payload) {
			action = "switchAccount";
			AccountManager.getInstance().switchCalreviaAccount(payload, this);
		}

		@JavascriptInterface
		public void switchChannel(int loginType) {
			action = "switchChannel";
			CalreviaProxy.getInstance().switchAccount(WebViewActivity.this, loginType, this);
		}

		@JavascriptInterface
		public void close() {
			finish();
		}
	}
}
