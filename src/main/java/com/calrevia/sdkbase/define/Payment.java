package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Intent;

/**
 * A payment channel. Its results go to the purchase callback registered on Calrevia.
 */
public interface Payment {

    void init(Activity activity, String skusListStr);

    void purchase(Activity activity, String productId, int count, String ext, String streamId);

    void purchase(Activity activity, String productId, String orderId);

    void reVerifyPurchas();

    void onDestroy();

    void reConnect(Activity activity);

    void sendExtData(Activity activity, String type, String data);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
