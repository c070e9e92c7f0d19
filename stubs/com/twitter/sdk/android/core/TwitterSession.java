/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android), which is not served on Maven Central: only
 * the members the SDK calls.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long userId;
    private final String userName;
    private final AuthToken authToken;

    public TwitterSession(AuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public static class AuthToken {
        public final String token;
        public final String secret;

        public AuthToken(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }
}
