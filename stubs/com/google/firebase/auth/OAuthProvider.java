/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

import java.util.List;

public class OAuthProvider extends FederatedAuthProvider {
    public static Builder newBuilder(String providerId) {
        return new Builder();
    }

    public static class Builder {
        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }
}
