/*
 * Drives the SDK's web pages under Robolectric. Each test starts the game activity, optionally
 * logs in, and calls a CalreviaProxy method. It then takes the WebViewActivity intent that call
 * started and builds the page from it. The page's JavaScript bridge is called by reflection, as
 * page script would call it, and replies to the page are checked through the last script the
 * WebView evaluated. Results for the game arrive through one Game.Answer registered as the login
 * callback, and openPage must run before js or pageHears because both read the page field it sets.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.calrevia.sdkbase.CalreviaConf;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

	/**
	 * Account form for binding and switching; the %s slot takes the password, and the tests expect
	 * "pw" to succeed and "bad" to fail.
	 */
	private static final String PAYLOAD = "{\"channel_id\":\"2\",\"email\":\"web@c.example\",\"pwd\":\"%s\"}";

	private final CalreviaProxy proxy = CalreviaProxy.getInstance();
	/**
	 * Login callback shared by every step of a test; next() and none() read what the SDK reported
	 * after each action.
	 */
	private final Game.Answer answer = new Game.Answer();
	private ShadowActivity game;
	private WebViewActivity page;

	/**
	 * With loggedIn, the login on channel 1 must report SUCCESS, and both the proxy and
	 * AccountManager must report a login before the test goes on.
	 */
	private void start(boolean loggedIn) throws Exception {
		game = shadowOf(Game.start());
		proxy.registerLoginCallback(answer);
		if (loggedIn) {
			proxy.login(1);
			assertEquals(SUCCESS, answer.next());
			Game.until(() -> proxy.isLogin() && AccountManager.getInstance().isLogin());
		}
	}

	/** Opens the page the SDK started, and returns its WebView's shadow. */
	private ShadowWebView openPage() throws Exception {
		// Robolectric removes the intent it returns here, so each page a test opens needs its own
		// start call on the SDK.
		Intent started = game.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the page has loaded its
		// URL before its WebView shadow is read.
		page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		return shadowOf((WebView) Game.field(page, "webView"));
	}

	/** Calls the SDK's JavaScript interface as the page's script does. */
	private Object js(String method, Object... args) throws Exception {
		// The bridge is found under the name page script uses, and the first declared method with
		// the given name is invoked with the given arguments as they are.
		Object bridge = shadowOf((WebView) Game.field(page, "webView")).getJavascriptInterface("CalreviaSDK");
		for (Method candidate : bridge.getClass().getDeclaredMethods()) {
			if (candidate.getName().equals(method)) {
				candidate.setAccessible(true);
				return candidate.invoke(bridge, args);
			}
		}
		throw new AssertionError("no " + method);
	}

	private void pageHears(String action, int result) throws Exception {
		// Only the start of the call is matched, for example
		// calreviaCallback("bindAccount",<SUCCESS>, so any message argument that follows is
		// accepted.
		String call = "calreviaCallback(\"" + action + "\"," + result + ",";
		WebView webView = (WebView) Game.field(page, "webView");
		// String.valueOf turns "nothing evaluated yet" into "null", which never starts with the
		// expected call.
		Game.until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(call));
	}

	@Test
	public void userCenterOpensOnlyAfterLogin() throws Exception {
		start(false);
		proxy.showUserCenter();
		// Before login the user center only shows a toast and starts no activity.
		Game.until(() -> "Please log in first".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(game.getNextStartedActivity());

		proxy.login(1);
		assertEquals(SUCCESS, answer.next());
		Game.until(() -> proxy.isLogin() && AccountManager.getInstance().isLogin());
		proxy.showUserCenter();
		// The user center is the web base URL itself in this test setup.
		assertEquals("http://localhost:8787", openPage().getLastLoadedUrl());
		assertEquals("UserCenter", page.getTitle());
	}

	@Test
	public void logOffPageReadsTheExtDataAndAnswers() throws Exception {
		start(true);
		proxy.logOff("{\"role\":\"r1\"}", answer);
		assertEquals("http://localhost:8787/log-off", openPage().getLastLoadedUrl());

		// The ext data given to logOff is handed back to the page unchanged.
		assertEquals("{\"role\":\"r1\"}", js("getExtData"));
		// The page's result and message reach the callback passed to logOff, and the page closes
		// itself.
		js("logOffResult", SUCCESS, "logged off");
		assertEquals(SUCCESS, answer.next());
		assertEquals("logged off", answer.msg);
		assertTrue(page.isFinishing());
	}

	@Test
	public void pagesBindAndSwitchAccounts() throws Exception {
		start(true);
		proxy.showUserCenter();
		openPage();
		String guestToken = CalreviaConf.getInstance().getToken();

		js("bindAccount", String.format(PAYLOAD, "pw"));
		pageHears("bindAccount", SUCCESS);
		// Binding an account keeps the current session token.
		assertEquals(guestToken, CalreviaConf.getInstance().getToken());

		// A failed switch is reported to the page only; the successful one also reaches the login
		// callback and replaces the token.
		js("switchAccount", String.format(PAYLOAD, "bad"));
		pageHears("switchAccount", ERROR);
		js("switchAccount", String.format(PAYLOAD, "pw"));
		pageHears("switchAccount", SUCCESS);
		assertEquals(SUCCESS, answer.next());
		assertNotEquals(guestToken, CalreviaConf.getInstance().getToken());

		js("switchChannel", 4);
		// The provider sign-in that switchChannel started is cancelled, so the page hears CANCER
		// and the game hears nothing.
		FirebaseAuth.getInstance().cancelProviderSignIn();
		pageHears("switchChannel", CANCER);
		answer.none();
		js("switchChannel", 4);
		// This time the sign-in completes with an ID token, so both the page and the login
		// callback hear SUCCESS.
		FirebaseAuth.getInstance().finishProviderSignIn(Game.idToken("{\"sub\":\"apple-web\"}"));
		pageHears("switchChannel", SUCCESS);
		assertEquals(SUCCESS, answer.next());
	}

	@Test
	public void openUrlAndBrowser() throws Exception {
		start(false);
		proxy.openUrl("https://news.example/today", "News");
		assertEquals("https://news.example/today", openPage().getLastLoadedUrl());
		assertEquals("News", page.getTitle());
		assertTrue(((WebView) Game.field(page, "webView")).getSettings().getJavaScriptEnabled());

		// openBrowser hands the URL to an ACTION_VIEW intent instead of opening WebViewActivity.
		proxy.openBrowser("https://news.example/");
		Intent view = game.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example/", view.getDataString());
	}

	@Test
	public void agreementDialogOpensThePageAndStoresTheAgreement() throws Exception {
		start(false);
		proxy.showAgreement();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button opens the agreement page and leaves the dialog showing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("http://localhost:8787/#/protocol?type=1", openPage().getLastLoadedUrl());
		assertTrue(dialog.isShowing());

		// The neutral button closes the dialog and records agreement, after which showAgreement
		// shows no new dialog.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(CalreviaConf.getInstance().hasAgreed());
		proxy.showAgreement();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
