/*
 * Stand-in for Google Play Billing (com.android.billingclient), which is not served on Maven
 * Central: only the members the SDK calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
