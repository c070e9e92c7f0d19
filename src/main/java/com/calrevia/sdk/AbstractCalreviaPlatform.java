/*
 * Sets out what a platform must do for login, logout, purchase, share, reconnect, activity results
 * and destroy. It has twelve abstract methods and six lifecycle hooks that do nothing, so a
 * subclass overrides only the hooks it uses. Each method gets the calling Activity, because the
 * channel SDKs and the payment need it to start their own screens.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdkbase.define.CalreviaListener.PurchaseListener;
import com.calrevia.sdkbase.define.CalreviaListener.ShareListener;

/**
 * A platform that CalreviaProxy hands every call to. The lifecycle calls do nothing unless a
 * platform needs them.
 */
public abstract class AbstractCalreviaPlatform {

	public abstract void init(Activity activity, String lang);

	public abstract void doLogin(Activity activity, int loginType);

	public abstract void logout(Activity activity);

	/**
	 * This overload starts from a product and a count. CalreviaProxyStubImpl passes extraInfo and
	 * payload on to the payment unchanged.
	 */
	public abstract void purchase(Activity activity, String productId, int productNum,
								  String extraInfo, String payload, PurchaseListener listener);

	/**
	 * This overload takes an order id that already exists on the server, such as the one
	 * GoogleGetOrderListener receives from getOrder.
	 */
	public abstract void purchase(Activity activity, String productId, String orderId,
								  PurchaseListener listener);

	public abstract void reVerifyPurchase();

	public abstract void sendExtData(Activity activity, String type, String data);

	public abstract void share(Activity activity, String channel, String content, ShareListener listener);

	/**
	 * This is the byte-array twin of the text share. The default platform sends it through
	 * sendBytesData instead of sendStringData.
	 */
	public abstract void share(Activity activity, String channel, byte[] content, ShareListener listener);

	public abstract void reConnect(Activity activity);

	public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	public abstract void onDestroy(Activity activity);

	/**
	 * The default platform overrides none of these hooks, so on it these calls do nothing.
	 */
	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}
}
