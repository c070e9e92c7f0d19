/*
 * Stand-in for Google Identity sign-in (com.google.android.gms.auth.api.identity), which is not
 * served on Maven Central: only the members the SDK calls.
 */
package com.google.android.gms.auth.api.identity;

public class GetSignInIntentRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public GetSignInIntentRequest build() {
            return new GetSignInIntentRequest();
        }
    }
}
