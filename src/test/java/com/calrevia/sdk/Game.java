/*
 * Test helpers that put the SDK back into a fresh-process state before each test, feed it the
 * game's meta-data and keep a local server on port 8787 running for the whole JVM. activity()
 * resets the singletons by reflection, installs the meta-data and builds a resumed activity;
 * start() also runs the SDK's init. until() pumps the main looper while it waits, which is how
 * callbacks posted there reach the tests. Answer queues every onComplete result so a test can take
 * them in order or assert that none came.
 */
package com.calrevia.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.calrevia.sdk.googlebilling.GoogleIAP;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.CalreviaListener.*;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * The game's side of the tests: its activity with the game's meta-data, the SDK started afresh
 * on it, the server stand-in, and a listener that collects the SDK's answers.
 */
public class Game {

	/**
	 * Static and shared by every test in the JVM; only stopServer and startServer swap it during a
	 * test.
	 */
	private static HttpServer server;

	public static Activity start() throws Exception {
		Activity activity = activity();
		CalreviaProxy.getInstance().init(activity, "en");
		return activity;
	}

	/** The game's activity on a fresh SDK, before init. */
	static Activity activity() throws Exception {
		// Started only on the first call; later tests reuse the running server.
		if (server == null) {
			server = SdkServer.start(8787);
		}
		// The instance fields of each singleton are reset, while Calrevia is cleared with no
		// owner, which resets only its static fields.
		clear(CalreviaProxy.class, CalreviaProxy.getInstance());
		clear(CalreviaConf.class, CalreviaConf.getInstance());
		clear(AccountManager.class, AccountManager.getInstance());
		clear(GoogleIAP.class, GoogleIAP.getInstance());
		clear(Calrevia.class, null);
		// mIsConnect is static, so clearing the GoogleIAP instance leaves it untouched; it is
		// reset here on its own.
		field(GoogleIAP.class, "mIsConnect").set(null, false);
		((Bundle) field(CalreviaConf.class, "metaBundle").get(null)).clear();

		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		// Env "local" makes the SDK call the local server, as LoginTest checks against the login
		// URL on localhost:8787.
		meta.putString("Calrevia.Env", "local");
		meta.putString("Calrevia.GameCode", "game-1");
		meta.putString("Calrevia.PackageCode", "pkg-1");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;
		// setup runs the activity through create, start and resume, so the SDK sees a live
		// foreground activity.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static void stopServer() {
		// A delay of 0 closes the server at once, so the next SDK request fails with a network
		// error.
		server.stop(0);
	}

	static void startServer() throws Exception {
		server = SdkServer.start(8787);
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registers the package with Robolectric's package manager, so DevicesUtils.checkApkExist
		// finds it afterwards.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** A provider's ID token: a JWT with this payload. */
	static String idToken(String payloadJson) {
		// Base64url without padding or line breaks, the encoding that JWT segments use.
		int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
		// Only the middle segment carries data; the first and last segments are fixed text.
		return "e30." + Base64.encodeToString(payloadJson.getBytes(), flags) + ".sig";
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, so inherited fields are not found
		// this way.
		return field(owner.getClass(), name).get(owner);
	}

	public static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Empties what a singleton (or with no owner, a class) holds, as in a new process. */
	private static void clear(Class<?> type, Object owner) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Skips finals, and picks instance fields when an owner is given or static fields when
			// it is null; with Calrevia and null, only non-final static fields change.
			if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers) != (owner == null)) {
				continue;
			}
			field.setAccessible(true);
			Class<?> kind = field.getType();
			if (kind == String.class) {
				field.set(owner, "");
			} else if (kind == boolean.class) {
				field.set(owner, false);
			} else if (kind == int.class) {
				field.set(owner, 0);
			} else if (Map.class.isAssignableFrom(kind)) {
				((Map<?, ?>) field.get(owner)).clear();
			} else {
				field.set(owner, null);
			}
		}
	}

	/** Runs the main looper until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		// A ten-second deadline; fail throws, which ends the loop and the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Running queued main-thread tasks delivers posted callbacks and toasts, and the short
			// sleep gives worker threads time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * The single onComplete below answers for each listener interface this class implements, so
	 * one Answer can be handed to any SDK call.
	 */
	static class Answer implements LoginListener, BindListener, SwitchListener, PurchaseListener,
			ShareListener, SkusListListener, LogOffListener, GetAccountInfoListener, GetOrderListener {

		/**
		 * A thread-safe queue, since answers can arrive on worker threads as well as on the main
		 * thread.
		 */
		private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		String msg;

		@Override
		public void onComplete(int result, String msg) {
			answers.add(new Object[]{result, msg});
		}

		/** The next answer's result, with its message in msg. */
		int next() throws Exception {
			// Waiting on until keeps the main looper running, so take afterwards does not block.
			until(() -> !answers.isEmpty());
			Object[] answer = answers.take();
			// msg is overwritten by each call and holds the message of the answer just taken.
			msg = (String) answer[1];
			return (Integer) answer[0];
		}

		void none() throws Exception {
			shadowOf(Looper.getMainLooper()).idle();
			// Stray answers get 200 ms to arrive before the queue is checked for emptiness.
			Thread.sleep(200);
			assertTrue("unexpected answer", answers.isEmpty());
		}
	}
}
