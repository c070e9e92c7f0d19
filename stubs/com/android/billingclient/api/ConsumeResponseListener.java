/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served on Maven
 * Central: only the members the SDK calls.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
