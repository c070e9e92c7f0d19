package com.calrevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.calrevia.sdk.CalreviaProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * Runs the example game under Robolectric (mvn -Pexample test): the game's manifest meta-data, the
 * server stand-in on localhost:8787, then GameActivity, until its guest login has come back.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExampleGame {

	@Test
	public void run() throws Exception {
		SdkServer.start(8787);

		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putString("Calrevia.Env", "local");
		meta.putString("Calrevia.GameCode", "example-game");
		meta.putString("Calrevia.PackageCode", "example-package");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;

		Robolectric.buildActivity(GameActivity.class).setup();

		long end = System.currentTimeMillis() + 10000;
		while (!CalreviaProxy.getInstance().isLogin() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
