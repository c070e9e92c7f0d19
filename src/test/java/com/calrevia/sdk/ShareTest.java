/*
 * Robolectric tests of CalreviaProxy.share, which routes text and images to other apps by
 * share-type name. Installed packages are faked with Game.install, and the intents the SDK starts
 * are read back from the game activity. Images are written to the external cache and passed as
 * file Uris, so the tests read the bytes back to check them. Twitter sharing first logs in through
 * the Twitter auth result, then opens the tweet composer, and its outcome comes back as
 * broadcasts.
 */
package com.calrevia.sdk;

import static com.calrevia.sdkbase.define.CalreviaListener.ResultDefine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Small fixed bytes, enough to check that the shared file holds exactly what was passed.
	 */
	private static final byte[] IMAGE = {1, 2, 3};

	private final CalreviaProxy proxy = CalreviaProxy.getInstance();
	private final Game.Answer answer = new Game.Answer();

	private static byte[] read(Uri uri) throws Exception {
		// Works because DevicesUtils.saveFileToExtCache returns a file Uri whose path is the cache
		// file.
		return Files.readAllBytes(new File(uri.getPath()).toPath());
	}

	@Test
	public void textAndImageGoToTheirApps() throws Exception {
		ShadowActivity game = shadowOf(Game.start());
		Game.install("com.whatsapp");
		Game.install("com.instagram.android");
		Game.install("org.telegram.messenger");

		proxy.share("whatsapp_share_text", "hello", answer);
		assertEquals(SUCCESS, answer.next());
		Intent sent = game.getNextStartedActivity();
		assertEquals("com.whatsapp", sent.getPackage());
		// Text shares are sent straight to the target package, with the text in EXTRA_TEXT.
		assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

		proxy.share("ins_share_img", IMAGE, answer);
		assertEquals(SUCCESS, answer.next());
		// Image shares start a chooser, and the intent for the target app is its EXTRA_INTENT
		// extra.
		sent = game.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", sent.getPackage());
		assertArrayEquals(IMAGE, read(sent.getParcelableExtra(Intent.EXTRA_STREAM)));

		proxy.share("telegram_share_text", "hi", answer);
		assertEquals(SUCCESS, answer.next());
		assertEquals("org.telegram.messenger", game.getNextStartedActivity().getPackage());
	}

	@Test
	public void missingAppsAndWhatsAppBusiness() throws Exception {
		ShadowActivity game = shadowOf(Game.start());
		proxy.share("telegram_share_img", IMAGE, answer);
		assertEquals(ERROR, answer.next());
		// A missing app is reported by name in the ERROR message.
		assertEquals("please install telegram first", answer.msg);
		proxy.share("whatsapp_share_text", "x", answer);
		assertEquals(ERROR, answer.next());
		assertEquals("please install whatsapp first", answer.msg);
		// Facebook text sharing answers ERROR in this setup; its message is not checked.
		proxy.share("facebook_share_text", "x", answer);
		assertEquals(ERROR, answer.next());

		Game.install("com.whatsapp.w4b");
		proxy.share("whatsapp_share_text", "x", answer);
		assertEquals(SUCCESS, answer.next());
		// With only the business package installed, WhatsApp shares go to com.whatsapp.w4b.
		assertEquals("com.whatsapp.w4b", game.getNextStartedActivity().getPackage());

		Game.install("com.whatsapp");
		proxy.share("whatsapp_share_text", "x", answer);
		assertEquals(SUCCESS, answer.next());
		// When both packages are installed, com.whatsapp is chosen over the business one.
		assertEquals("com.whatsapp", game.getNextStartedActivity().getPackage());
	}

	@Test
	public void twitterShareLogsInComposesAndHearsTheBroadcasts() throws Exception {
		Activity activity = Game.start();
		ShadowActivity game = shadowOf(activity);
		proxy.share("twitter_share", "my tweet", answer);
		assertEquals(TWITTER_NEED_INSTALL_APP, answer.next());

		Game.install("com.twitter.android");
		proxy.share("twitter_share", "my tweet", answer);
		// With the app present, the first share starts Twitter auth under
		// TwitterAuthClient.REQUEST_CODE rather than the composer.
		assertEquals(TwitterAuthClient.REQUEST_CODE, game.getNextStartedActivityForResult().requestCode);
		proxy.onActivityResult(TwitterAuthClient.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, "tk").putExtra(TwitterAuthClient.EXTRA_USER_ID, 9L));
		// After a successful auth result, the SDK opens the composer with the text.
		Intent composer = game.getNextStartedActivity();
		assertEquals(ComposerActivity.class.getName(), composer.getComponent().getClassName());
		assertEquals("my tweet", composer.getStringExtra(ComposerActivity.EXTRA_TEXT));
		activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", 5L));
		// The SDK listens for the composer's broadcasts; UPLOAD_SUCCESS becomes SUCCESS.
		assertEquals(SUCCESS, answer.next());

		proxy.share("twitter_share_img", IMAGE, answer);
		// Already logged in from the earlier result, this share goes straight to the composer,
		// with the image as a file Uri.
		composer = game.getNextStartedActivity();
		assertArrayEquals(IMAGE, read(composer.getParcelableExtra(ComposerActivity.EXTRA_IMAGE_URI)));
		activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL"));
		assertEquals(CANCER, answer.next());
		activity.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE"));
		// The listener is still registered after the cancel answer, so a later failure broadcast
		// also answers, with ERROR.
		assertEquals(ERROR, answer.next());
	}
}
