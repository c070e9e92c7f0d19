/*
 * Turns the tweet composer's broadcast results into share callbacks on the TwitterSDK singleton.
 * An upload success, an upload failure or a compose cancel each calls the matching TwitterSDK
 * method, and any other action is ignored.
 */
package com.calrevia.sdk.twitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calrevia.sdkbase.util.JoyLogger;

public class TweetReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    TwitterSDK twitterSDK = TwitterSDK.getInstance();
    // The singleton is set only by TwitterSDK.init, so a broadcast that arrives before init is
    // logged and dropped.
    if (twitterSDK == null) {
      JoyLogger.e(TweetReceiver.class,  "onReceive error:twitterSDK is null");
      return;
    }
    if (intent != null && intent.getAction() != null) {
      if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
        Bundle extras = intent.getExtras();
        // If the intent carries no extras, no success callback is sent.
        if (extras != null) {
          twitterSDK.onTweetSuccess(String.valueOf(extras.getLong("EXTRA_TWEET_ID")));
        }
      } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
        twitterSDK.onTweetError();
      } else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) {
        twitterSDK.onTweetCancel();
      }
    }
  }

}
