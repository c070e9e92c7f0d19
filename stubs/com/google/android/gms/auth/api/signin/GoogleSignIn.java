/*
 * Stand-in for Google's legacy sign-in (com.google.android.gms.auth.api.signin), which is not
 * served on Maven Central. The SDK signs in through the Identity API, so nobody is signed in here.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
