/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {
    private final Map<String, Object> profile;

    AdditionalUserInfo(Map<String, Object> profile) {
        this.profile = profile;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }
}
