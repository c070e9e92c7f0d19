package com.calrevia.sdk.googlebilling;

import android.app.Activity;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.CalreviaListener;

/**
 * Starts the Play purchase once the SDK order exists; a failed order ends the purchase.
 */
public class GoogleGetOrderListener implements CalreviaListener.GetOrderListener {

	private final Activity activity;
	private final String productId;

	public GoogleGetOrderListener(Activity activity, String productId) {
		this.activity = activity;
		this.productId = productId;
	}

	@Override
	public void onComplete(int result, String msg) {
		if (result == CalreviaListener.ResultDefine.SUCCESS) {
			GoogleIAP.getInstance().purchase(activity, productId, msg);
		} else {
			Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, msg);
		}
	}
}
