/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served on Maven Central:
 * only the members the SDK calls.
 */
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {
}
