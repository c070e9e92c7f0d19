/*
 * Robolectric tests that drive CalreviaProxy's login, bind, switch, logout and user-info calls
 * against the local server that Game starts. Each test starts the SDK afresh through Game,
 * registers one Game.Answer and reads the answers in order. Channel numbers follow from the flows
 * used: 1 for guest, 2 for the login panel's account, 3 for Google sign-in, 4 for the FirebaseAuth
 * provider flow and 5 for Twitter. A successful login carries a JSON message with the channel and
 * the token, and the token reaches CalreviaConf after the answer arrives.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calrevia.sdk.ui.LoginActivity;
import com.calrevia.sdkbase.CalreviaConf;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final CalreviaProxy proxy = CalreviaProxy.getInstance();
	private final CalreviaConf conf = CalreviaConf.getInstance();
	/**
	 * JUnit makes a new test-class instance for each test, so each test gets an empty answer
	 * queue; proxy and conf are singletons that Game resets.
	 */
	private final Game.Answer login = new Game.Answer();

	/** Asserts a login answer for this channel, and returns its token once stored. */
	private String loggedIn(int channel) throws Exception {
		// The answer's message is the assertion text, so a failed login shows the SDK's reason.
		assertEquals(login.msg, SUCCESS, login.next());
		JSONObject json = new JSONObject(login.msg);
		assertEquals(channel, json.getInt("channel"));
		String token = json.getString("token");
		// The token is stored after the answer is delivered, so the test waits for it and does not
		// compare it at once.
		Game.until(() -> token.equals(conf.getToken()));
		return token;
	}

	private Intent twitterUser(long id) {
		return new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, id)
				.putExtra(TwitterAuthClient.EXTRA_USER_NAME, "tw" + id)
				.putExtra(TwitterAuthClient.EXTRA_TOKEN, "tk").putExtra(TwitterAuthClient.EXTRA_SECRET, "sc")
				.putExtra(TwitterAuthClient.EXTRA_EMAIL, id + "@tw.example");
	}

	@Test
	public void initReadsTheGameAndStartsThePlatform() throws Exception {
		// Uses activity rather than start so that init can be called below with explicit codes
		// instead of the meta-data ones.
		Activity activity = Game.activity();
		// a channel with no platform class falls back to the default platform
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("Calrevia.Channel", "Nowhere");
		// The explicit game code and language override the meta-data ones, as the asserts on
		// "game-9" and "zh" show.
		proxy.init(activity, "game-9", "pkg-9", "local", "zh");

		// With the unknown "Nowhere" channel, the proxy's stub is the default
		// CalreviaProxyStubImpl.
		assertTrue(Game.field(proxy, "stub") instanceof CalreviaProxyStubImpl);
		assertEquals("game-9", conf.getGameCode());
		assertEquals("zh", proxy.getLang());
		assertEquals("http://localhost:8787/sdk/login", conf.getUrlDefine().loginUrl());
		// The advertising id comes from a worker thread, so the test waits until it is non-empty.
		Game.until(() -> !"".equals(conf.getGoogleADID()));
		assertTrue((Boolean) Game.field(com.calrevia.sdk.googlebilling.GoogleIAP.class, "mIsConnect").get(null));
	}

	@Test
	public void guestLoginStoresTheTokenAndWelcomes() throws Exception {
		Game.start();
		proxy.registerLoginCallback(login);
		proxy.login(9);
		// An unknown channel such as 9 answers ERROR at once, before any network call.
		assertEquals(ERROR, login.next());
		proxy.login(1);

		loggedIn(1);
		assertTrue(proxy.isLogin());
		// The welcome toast is posted to the main thread, so it appears only after the looper
		// runs.
		Game.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome, Guest"));
	}

	@Test
	public void googleLoginThroughTheSignInScreen() throws Exception {
		Activity activity = Game.start();
		proxy.registerLoginCallback(login);
		proxy.login();

		// Calling login with no channel starts Google sign-in through an intent sender under
		// request code 9001.
		assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		proxy.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN,
				Game.idToken("{\"sub\":\"g-1\",\"email\":\"ana@g.example\",\"given_name\":\"Ana\",\"family_name\":\"Li\"}")));

		loggedIn(3);
		Game.until(() -> "Welcome, Ana Li".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void appleLoginThroughTheProviderFlow() throws Exception {
		Game.start();
		proxy.registerLoginCallback(login);
		proxy.login(4);

		// Completes the provider sign-in with an ID token, as Firebase would after the user's
		// approval.
		FirebaseAuth.getInstance().finishProviderSignIn(Game.idToken("{\"sub\":\"apple-1\",\"email\":\"a@icloud.example\"}"));
		loggedIn(4);
	}

	@Test
	public void twitterLoginNeedsTheAppThenItsResult() throws Exception {
		Activity activity = Game.start();
		proxy.registerLoginCallback(login);
		proxy.login(5);
		// Without the com.twitter.android package installed, the SDK answers
		// TWITTER_NEED_INSTALL_APP and starts nothing.
		assertEquals(TWITTER_NEED_INSTALL_APP, login.next());

		Game.install("com.twitter.android");
		proxy.login(5);
		assertEquals(TwitterAuthClient.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		proxy.onActivityResult(TwitterAuthClient.REQUEST_CODE, Activity.RESULT_OK, twitterUser(7));
		loggedIn(5);

		proxy.login(5);
		// A cancelled Twitter result with no intent gives ERROR.
		proxy.onActivityResult(TwitterAuthClient.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(ERROR, login.next());
	}

	/** Fills the login panel as the user would, and hands its result to the SDK as the game does. */
	private void panel(Activity game, String email, String password, boolean back) throws Exception {
		proxy.showLoginPanel();
		// showLoginPanel only records a start-for-result in Robolectric, so the test builds
		// LoginActivity itself from the recorded intent.
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started).setup();
		LoginActivity panel = controller.get();
		if (back) {
			panel.onBackPressed();
		} else {
			((EditText) panel.findViewById(R.id.calrevia_login_email)).setText(email);
			((EditText) panel.findViewById(R.id.calrevia_login_password)).setText(password);
			panel.findViewById(R.id.calrevia_login_button).performClick();
		}
		Game.until(panel::isFinishing);
		// Passes the panel's result code and intent back under request code 1000, the way the
		// game's onActivityResult forwards it.
		proxy.onActivityResult(1000, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
	}

	@Test
	public void loginPanelChecksTheCalreviaAccount() throws Exception {
		Activity game = Game.start();
		proxy.registerLoginCallback(login);

		// The server accepts this email with "secret" and rejects it with any other password,
		// giving the message checked below.
		panel(game, "panel@c.example", "secret", false);
		loggedIn(2);

		panel(game, "panel@c.example", "wrong", false);
		assertEquals(ERROR, login.next());
		assertEquals("wrong email or password", login.msg);

		// Backing out of the panel answers CANCER with "Login cancelled", not ERROR.
		panel(game, null, null, true);
		assertEquals(CANCER, login.next());
		assertEquals("Login cancelled", login.msg);
	}

	@Test
	public void serverRejectionClearsTheTokenNetworkFailureKeepsIt() throws Exception {
		Activity game = Game.start();
		proxy.registerLoginCallback(login);
		// A preset token shows which failures keep the stored token and which clear it.
		conf.setToken("old");
		Game.stopServer();
		try {
			proxy.login(1);
			assertEquals(ERROR, login.next());
			assertEquals("Network error, please try again", login.msg);
			// The panel reports a network failure as CANCER with the network message, while the
			// guest login above gave ERROR.
			panel(game, "x@c.example", "pw", false);
			assertEquals(CANCER, login.next());
			assertEquals("Network error, please try again", login.msg);
			assertEquals("old", conf.getToken());

			// a server that answers 200 without a token fails the login and the switch
			HttpServer tokenless = HttpServer.create(new InetSocketAddress(8787), 0);
			tokenless.createContext("/", exchange -> {
				// A success code and account id but no token, which the SDK must still treat as a
				// failed login.
				byte[] body = "{\"code\":200,\"data\":{\"account_id\":1}}".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			tokenless.start();
			try {
				proxy.login(1);
				assertEquals(ERROR, login.next());
				Game.Answer change = new Game.Answer();
				proxy.switchAccount(game, 3, change);
				proxy.onActivityResult(9001, Activity.RESULT_OK,
						new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, Game.idToken("{\"sub\":\"g-3\"}")));
				// A failed switch answers both the switch listener and the login listener, once
				// each, which login.none then confirms.
				assertEquals(ERROR, change.next());
				assertEquals(ERROR, login.next());
				login.none();
				assertEquals("old", conf.getToken());
			} finally {
				tokenless.stop(0);
			}
		} finally {
			// Restarts the shared server even if an assert fails, so later tests still reach it.
			Game.startServer();
		}

		proxy.login(3);
		proxy.onActivityResult(9001, Activity.RESULT_OK,
				new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, Game.idToken("{\"sub\":\"\"}")));
		assertEquals(ERROR, login.next());
		assertEquals("identity is empty", login.msg);
		// This failure clears the stored token, unlike the network and tokenless failures above,
		// which kept "old".
		assertEquals("", conf.getToken());
	}

	@Test
	public void logoutForgetsTheLogin() throws Exception {
		Game.start();
		proxy.registerLoginCallback(login);
		// The String overload of login takes the channel as text.
		proxy.login("1");
		loggedIn(1);

		proxy.logout();
		assertFalse(proxy.isLogin());
		assertEquals("", conf.getToken());
	}

	@Test
	public void bindAddsAChannelAndKeepsTheToken() throws Exception {
		Activity activity = Game.start();
		// Installing the Twitter app first lets the bind go straight to the auth result without
		// the install answer.
		Game.install("com.twitter.android");
		proxy.registerLoginCallback(login);
		proxy.login(1);
		String token = loggedIn(1);

		Game.Answer bind = new Game.Answer();
		proxy.bindAccount(5, bind);
		proxy.onActivityResult(TwitterAuthClient.REQUEST_CODE, Activity.RESULT_OK, twitterUser(8));
		assertEquals(bind.msg, SUCCESS, bind.next());
		// Binding adds a channel to the logged-in account without replacing its token.
		assertEquals(token, conf.getToken());

		Game.Answer info = new Game.Answer();
		proxy.getUserInfo(info);
		assertEquals(SUCCESS, info.next());
		// The user info lists the bound identity as "channel:user id", here "5:8".
		assertTrue(info.msg, info.msg.contains("\"5:8\""));
		// The bind's answer goes only to the bind listener, never to the login listener.
		login.none();
		// a plain login after the bind is a login again
		proxy.login();
		proxy.onActivityResult(9001, Activity.RESULT_OK,
				new Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, Game.idToken("{\"sub\":\"g-2\"}")));
		loggedIn(3);
	}

	@Test
	public void clientChannelCodeReachesTheServer() throws Exception {
		Game.start();
		// Set before login, so the code travels with the login request and comes back in the user
		// info.
		proxy.setClientChannelCode("store-7");
		proxy.registerLoginCallback(login);
		proxy.login(1);
		loggedIn(1);

		Game.Answer info = new Game.Answer();
		proxy.getUserInfo(info);
		assertEquals(SUCCESS, info.next());
		assertEquals("store-7", new JSONObject(info.msg).getJSONObject("data").getString("client_channel_code"));

		proxy.logout();
		proxy.getUserInfo(info);
		// Once logged out there is no token, so the user-info request answers ERROR.
		assertEquals(ERROR, info.next());
	}
}
