/*
 * Stand-in for Google's legacy sign-in account, which is not served on Maven Central.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
