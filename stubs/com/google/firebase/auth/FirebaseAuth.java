/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Nobody is signed in unless the run hands in the provider's answer: an ID token, a JWT whose
 * payload gives the profile (sub, email, given_name, family_name). A token that doesn't decode
 * fails the sign-in. A provider flow (Apple) stays pending until the run's own call finishes or
 * cancels it.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private TaskCompletionSource<AuthResult> providerSignIn;

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        signIn(source, credential.getIdToken());
        return source.getTask();
    }

    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity,
                                                                         FederatedAuthProvider provider) {
        providerSignIn = new TaskCompletionSource<>();
        return providerSignIn.getTask();
    }

    /** The run's own call: the provider's flow under way ends with this ID token. */
    public void finishProviderSignIn(String idToken) {
        signIn(takeProviderSignIn(), idToken);
    }

    /** The run's own call: the user leaves the provider's flow under way. */
    public void cancelProviderSignIn() {
        takeProviderSignIn().setCanceled();
    }

    private synchronized TaskCompletionSource<AuthResult> takeProviderSignIn() {
        TaskCompletionSource<AuthResult> source = providerSignIn;
        providerSignIn = null;
        if (source == null) {
            throw new IllegalStateException("no provider sign-in under way");
        }
        return source;
    }

    private static void signIn(TaskCompletionSource<AuthResult> source, String idToken) {
        Map<String, Object> profile = new HashMap<>();
        try {
            String[] parts = idToken.split("\\.");
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            payload.getString("sub");
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, payload.get(key));
            }
        } catch (Exception e) {
            source.setException(new IllegalArgumentException("the ID token does not decode: " + e.getMessage()));
            return;
        }
        Object email = profile.get("email");
        FirebaseUser user = new FirebaseUser(email == null ? null : email.toString(), idToken);
        source.setResult(new AuthResult(new AdditionalUserInfo(profile), user));
    }
}
