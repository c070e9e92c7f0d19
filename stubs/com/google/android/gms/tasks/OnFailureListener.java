/*
 * Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks), which is not
 * served on Maven Central: only the members the SDK calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
