/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android), which is not served on Maven Central: only
 * the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    /** Starts Twitter Kit afresh: no session is active until a user authorizes. */
    public static void initialize(TwitterConfig config) {
        TwitterCore.start();
    }
}
