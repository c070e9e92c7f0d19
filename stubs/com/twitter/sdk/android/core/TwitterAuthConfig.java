/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android), which is not served on Maven Central: only
 * the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
