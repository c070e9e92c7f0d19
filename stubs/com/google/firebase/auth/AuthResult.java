/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

public class AuthResult {
    private final AdditionalUserInfo additionalUserInfo;
    private final FirebaseUser user;

    AuthResult(AdditionalUserInfo additionalUserInfo, FirebaseUser user) {
        this.additionalUserInfo = additionalUserInfo;
        this.user = user;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
