/*
 * Connects a game Activity to the SDK through the shared CalreviaProxy. onCreate runs init in
 * English, then registers a listener that prints the login result, then asks for login type 1.
 * Every later lifecycle callback, new intent and activity result goes on to the SDK. On the way up
 * super runs first and the SDK second; pause, stop and destroy tell the SDK before super.
 */
package com.calrevia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrevia.sdk.CalreviaProxy;
import com.calrevia.sdkbase.define.CalreviaListener;

/**
 * A game's Activity, doing the game's part: it inits the SDK, prints the login result, logs in as
 * a guest, and hands its results and lifecycle to the SDK.
 */
public class GameActivity extends Activity {

	/**
	 * Every callback below reads this one field, so init, login and the lifecycle calls all reach
	 * the same proxy object.
	 */
	private final CalreviaProxy sdk = CalreviaProxy.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdk.init(this, "en");
		sdk.registerLoginCallback(new CalreviaListener.LoginListener() {
			@Override
			public void onComplete(int result, String msg) {
				System.out.println("login result " + result + ": " + msg);
			}
		});
		// With the default platform, type 1 takes the guest branch of
		// CalreviaProxyStubImpl.doLogin, which calls AccountManager.guestLogin without any channel
		// SDK.
		sdk.login(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sdk.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		sdk.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		sdk.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		sdk.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sdk.onResume();
	}

	/**
	 * The tear-down callbacks reverse the start-up order: the SDK runs before super.
	 */
	@Override
	protected void onPause() {
		sdk.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		sdk.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		sdk.onDestroy();
		super.onDestroy();
	}
}
