/*
 * Adapts the Twitter SDK to the AbstractActivity plugin contract. init registers three function
 * keys and publishes the instance for TweetReceiver, and onActivityCreate reads the API key and
 * secret from CalreviaConf meta info and initializes Twitter. sendStringData and sendBytesData
 * then route those keys to login, text share or image share. Login and both share paths first
 * check that TWITTER_APP is installed, and the share paths sign in through the lazily created
 * authClient when no session is active, then retry themselves. Login results go to loginCallback,
 * while share outcomes arrive later through TweetReceiver calling onTweetSuccess, onTweetError or
 * onTweetCancel.
 */
package com.calrevia.sdk.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.util.DevicesUtils;
import com.calrevia.sdkbase.util.JoyLogger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TwitterSDK extends AbstractActivity {

    /**
     * Static singleton assigned in init and read by TweetReceiver through getInstance; it is null
     * until init runs.
     */
    private static TwitterSDK instance;
    /**
     * Meta-info keys looked up in CalreviaConf during onActivityCreate to build the auth config.
     */
    private static final String API_KEY = "Calrevia.TwitterApiKey";
    private static final String API_SECRET_KEY = "Calrevia.TwitterApiSecret";
    /**
     * Function keys that init adds to functionList and that the two send methods switch on.
     */
    private static final String LOGIN = "twitter_login";
    private static final String SHARE = "twitter_share";
    private static final String SHARE_IMG = "twitter_share_img";
    /**
     * Package name checked with checkApkExist before every login, text share and image share.
     */
    private static final String TWITTER_APP = "com.twitter.android";

    /**
     * Created on the first login or share that needs authorization, then reused; onActivityResult
     * forwards to this same instance, which is what lets a pending authorize complete.
     */
    private TwitterAuthClient authClient;

    /**
     * Stay empty until onActivityCreate fills them from meta info.
     */
    private String apiKey = "";
    private String apiSecretKey = "";

    @Override
    public void init(String configStr, CalreviaListener.SDKFuncListener callback) {
        super.init(configStr, callback);
        writeLog("init");
        // Publishing the instance lets TweetReceiver, which the system creates, reach this
        // object's joyCallback.
        instance = this;
        functionList.add(LOGIN);
        functionList.add(SHARE);
        functionList.add(SHARE_IMG);
    }

    static TwitterSDK getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreate(Context context) {
        apiKey = CalreviaConf.getInstance().getMetaInfo(API_KEY);
        apiSecretKey = CalreviaConf.getInstance().getMetaInfo(API_SECRET_KEY);
        // Builds the config with the key pair and debug logging; Twitter.initialize has to run
        // before TwitterCore or TwitterAuthClient are used by login and the share paths.
        TwitterConfig config = new TwitterConfig.Builder(context)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(apiKey, apiSecretKey))
                .debug(true)
                .build();
        Twitter.initialize(config);
    }

    @Override
    public void sendBytesData(final Activity activity, String type, final byte[] datas) {
        // Only SHARE_IMG accepts bytes; any other key is logged as an error and no callback is
        // sent.
        switch (type) {
            case SHARE_IMG:
                shareImg(activity, datas);
                break;
            default:
                writeError("sendBytesData type：" + type + "is not defined");
        }
    }

    @Override
    public void sendStringData(Activity activity, String type, String data) {
        // LOGIN ignores data, SHARE uses it as the tweet text, and unknown keys only log an error
        // with no callback.
        switch (type) {
            case LOGIN:
                login(activity);
                break;
            case SHARE:
                share(activity, data);
                break;
            default:
                writeError("sendStringData type：" + type + "is not defined");

        }
    }


    /**
     * Signs the user in and reports through loginCallback: an install-missing result, an auth
     * error, or session details with or without an email.
     */
    private void login(final Activity activity) {
        if (!DevicesUtils.checkApkExist(activity, TWITTER_APP)) {
            LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.TWITTER_NEED_INSTALL_APP,
                    "twitter app not install");
            joyCallback.loginCallback(loginDataEntity);
            return;
        }
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        authClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // Session fields are captured as finals so the nested email callback can build the
                // entity.
                final String uid = String.valueOf(twitterSessionResult.data.getUserId());
                final String token = twitterSessionResult.data.getAuthToken().token;
                final String token_secret = twitterSessionResult.data.getAuthToken().secret;
                final String name = twitterSessionResult.data.getUserName();
                // The email lookup is a second request; its outcome only decides the email field,
                // not whether login succeeded.
                authClient.requestEmail(twitterSessionResult.data, new Callback<String>() {
                    @Override
                    public void success(Result<String> result) {
                        LoginDataEntity loginDataEntity = new LoginDataEntity(
                                uid,
                                token,
                                token_secret,
                                name,
                                result.data
                        );
                        joyCallback.loginCallback(loginDataEntity);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        // A failed email lookup still counts as a successful login, with the email
                        // set to an empty string.
                        LoginDataEntity loginDataEntity = new LoginDataEntity(
                                uid,
                                token,
                                token_secret,
                                name,
                                ""
                        );
                        joyCallback.loginCallback(loginDataEntity);
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                // Reported as ResultDefine.ERROR, carrying the exception's message.
                writeError(e.getMessage());
                LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, e.getMessage());
                joyCallback.loginCallback(loginDataEntity);
            }
        });
    }

    /**
     * Opens the tweet composer prefilled with data. With no active session it authorizes first and
     * calls itself again; the outcome is not reported here but later through TweetReceiver
     * broadcasts.
     */
    private void share(final Activity activity, final String data) {
        writeLog("start sharing , data:" + data);
        if (!DevicesUtils.checkApkExist(activity, TWITTER_APP)) {
            joyCallback.shareCallback(CalreviaListener.ResultDefine.TWITTER_NEED_INSTALL_APP, "");
            return;
        }
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            writeLog("session is null , login now ");
            if (authClient == null) {
                authClient = new TwitterAuthClient();
            }
            authClient.authorize(activity, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    // Reruns the whole share, including the install check and the session lookup.
                    share(activity, data);
                }

                @Override
                public void failure(TwitterException e) {
                    // If authorization fails, ERROR is reported with an empty message and the
                    // composer does not open.
                    JoyLogger.e(TwitterSDK.class, "twitter login failed while sharing link");
                    joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
                }
            });
        } else {
            // The composer posts the tweet itself, so success, failure and cancel come back as
            // broadcasts handled by TweetReceiver rather than from this call.
            final Intent intent = new ComposerActivity.Builder(activity)
                    .session(session)
                    .text(data)
                    .createIntent();
            activity.startActivity(intent);
        }
    }

    /**
     * Works like share, but writes the bytes to a file in the external cache and opens the
     * composer with that file's Uri.
     */
    private void shareImg(final Activity activity, final byte[] datas) {
        if (!DevicesUtils.checkApkExist(activity, TWITTER_APP)) {
            joyCallback.shareCallback(CalreviaListener.ResultDefine.TWITTER_NEED_INSTALL_APP, "");
            return;
        }
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session == null) {
            writeLog("session is null , login now ");
            if (authClient == null) {
                authClient = new TwitterAuthClient();
            }
            authClient.authorize(activity, new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    shareImg(activity, datas);
                }

                @Override
                public void failure(TwitterException e) {
                    JoyLogger.e(TwitterSDK.class, "twitter login failed while sharing img");
                    joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
                }
            });
        } else {
            // The name is stamped to the second, so two image shares within the same second
            // produce the same file name.
            String fileName = "IMG_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".jpg";
            Uri uri = DevicesUtils.saveFileToExtCache(activity, fileName, datas, false);
            // A null Uri means the save failed; ERROR with "save image error" is reported and the
            // composer is not opened.
            if (uri == null) {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "save image error");
                return;
            }
            JoyLogger.i(TwitterSDK.class, "Uri:" + uri);
            final Intent intent = new ComposerActivity.Builder(activity)
                    .session(session)
                    .image(uri)
                    .createIntent();
            activity.startActivity(intent);
        }
    }

    // forwards the activity result to the twitter auth client, if one was created
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (authClient == null) {
            return;
        }
        writeLog("onActivityResult:" + resultCode);
        // Lets authClient finish a pending authorize so that its success or failure callback runs.
        authClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by TweetReceiver; the tweet id is not passed on, and success is reported with an
     * empty message.
     */
    void onTweetSuccess(String tweet_id) {
        joyCallback.shareCallback(CalreviaListener.ResultDefine.SUCCESS, "");
    }

    void onTweetError() {
        joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "");
    }

    void onTweetCancel() {
        // Cancel is reported with ResultDefine.CANCER.
        joyCallback.shareCallback(CalreviaListener.ResultDefine.CANCER, "");
    }

    @Override
    public String getSDKConfig(String key, String defaultValue) {
        // Returns null whatever key or default value is passed.
        return null;
    }
}
