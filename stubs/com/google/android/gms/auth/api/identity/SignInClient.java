/*
 * Stand-in for Google Identity sign-in (com.google.android.gms.auth.api.identity), which is not
 * served on Maven Central: only the members the SDK calls.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The sign-in screen is an intent for Google's app. Nobody is signed in unless the screen's
 * result intent, handed in by the run, carries an ID token under EXTRA_ID_TOKEN.
 */
public class SignInClient {
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.identity.ID_TOKEN";

    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    private PendingIntent signInScreen() {
        Intent intent = new Intent("com.google.android.gms.auth.api.identity.SIGN_IN")
                .setPackage("com.google.android.gms");
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public Task<PendingIntent> getSignInIntent(GetSignInIntentRequest request) {
        TaskCompletionSource<PendingIntent> source = new TaskCompletionSource<>();
        source.setResult(signInScreen());
        return source.getTask();
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        TaskCompletionSource<BeginSignInResult> source = new TaskCompletionSource<>();
        source.setResult(new BeginSignInResult(signInScreen()));
        return source.getTask();
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            throw new ApiException("sign-in cancelled or failed");
        }
        return new SignInCredential(idToken);
    }
}
