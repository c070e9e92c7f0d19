/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The signed-in user. With no Firebase backend here, its ID token is the one it signed in with.
 */
public class FirebaseUser {
    private final String email;
    private final String idToken;

    FirebaseUser(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new GetTokenResult(idToken));
        return source.getTask();
    }
}
