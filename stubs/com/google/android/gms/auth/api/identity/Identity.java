/*
 * Stand-in for Google Identity sign-in (com.google.android.gms.auth.api.identity), which is not
 * served on Maven Central: only the members the SDK calls.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public class Identity {
    public static SignInClient getSignInClient(Context context) {
        return new SignInClient(context);
    }
}
