/*
 * The default platform. init fills sdkList with Firebase, Twitter and WhatsApp, gives all three
 * one SDKFuncListener, then takes the Google Play billing singleton as the payment. Login, logout
 * and share go to the first SDK whose functionList holds the function name. Purchases register
 * their listener on Calrevia, then go to the payment. Every method but init needs payment or
 * sdkList, so init must run first.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.content.Intent;

import com.calrevia.sdk.firebase.FirebaseSDK;
import com.calrevia.sdk.googlebilling.GoogleIAP;
import com.calrevia.sdk.twitter.TwitterSDK;
import com.calrevia.sdk.whatsapp.WhatsAppSDK;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.AbstractSDKBase;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.CalreviaListener.PurchaseListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;
import com.calrevia.sdkbase.define.CalreviaListener.ShareListener;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.define.Payment;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The default platform: Firebase (Google and Apple), Twitter and the share targets as channel
 * SDKs, Play Billing as the payment. Each channel request goes to the SDK that lists its function
 * name.
 */
public class CalreviaProxyStubImpl extends AbstractCalreviaPlatform {

	/** LoginActivity's request code, see CalreviaProxy.showLoginPanel. */
	private static final int LOGIN_PANEL_REQUEST = 1000;

	/**
	 * findSDK scans this list in insertion order, so if two SDKs list the same function name, the
	 * earlier one wins.
	 */
	private final List<AbstractSDKBase> sdkList = new ArrayList<>();

	/**
	 * This stays null until init sets it.
	 */
	private Payment payment;

	/** The listener of the share under way. */
	private ShareListener shareListener;

	@Override
	public void init(Activity activity, String lang) {
		// A null or empty lang keeps whatever language CalreviaConf already holds.
		if (lang != null && !"".equals(lang)) {
			CalreviaConf.getInstance().setLang(lang);
		}

		// One callback serves all three SDKs. Login results go to AccountManager, and share
		// results go to the listener of the latest share.
		CalreviaListener.SDKFuncListener callback = new CalreviaListener.SDKFuncListener() {
			@Override
			public void loginCallback(LoginDataEntity loginDataEntity) {
				AccountManager.getInstance().onSdkLoginFinish(loginDataEntity);
			}

			@Override
			public void shareCallback(int result, String msg) {
				if (shareListener != null) {
					shareListener.onComplete(result, msg);
				}
			}
		};
		sdkList.add(new FirebaseSDK());
		sdkList.add(new TwitterSDK());
		sdkList.add(new WhatsAppSDK());
		for (AbstractSDKBase sdk : sdkList) {
			// Each SDK gets an empty config string and the callback first, then the creating
			// Activity.
			sdk.init("", callback);
			sdk.onActivityCreate(activity);
		}

		payment = GoogleIAP.getInstance();
		payment.init(activity, "");
	}

	/**
	 * This returns the first SDK that lists the function. When none does, it logs the name and
	 * returns null.
	 */
	private AbstractSDKBase findSDK(String function) {
		for (AbstractSDKBase sdk : sdkList) {
			if (sdk.isFunctionSupported(function)) {
				return sdk;
			}
		}
		JoyLogger.e(CalreviaProxyStubImpl.class, "no sdk for function:" + function);
		return null;
	}

	@Override
	public void doLogin(Activity activity, int loginType) {
		// AccountManager reads the channel when it builds the request body.
		CalreviaConf.getInstance().setLoginChannel(loginType);
		String function;
		// Type 1 skips the channel SDKs. Types 3, 4 and 5 become function names. For example, 4
		// becomes "apple_login", and findSDK checks Firebase first. Any other type ends the login
		// with ERROR.
		switch (loginType) {
		case 1:
			AccountManager.getInstance().guestLogin();
			return;
		case 3:
			function = "google_login";
			break;
		case 4:
			function = "apple_login";
			break;
		case 5:
			function = "twitter_login";
			break;
		default:
			// The login channel is set before this switch, so even an unsupported type is stored
			// in CalreviaConf.
			Calrevia.loginClose(ResultDefine.ERROR, "login type not supported:" + loginType);
			return;
		}
		findSDK(function).sendStringData(activity, function, "");
	}

	@Override
	public void logout(Activity activity) {
		// The token is cleared before the channel logout is sent.
		CalreviaConf.getInstance().cleanToken();
		findSDK("google_logout").sendStringData(activity, "google_logout", "");
	}

	@Override
	public void purchase(Activity activity, String productId, int productNum, String extraInfo,
						 String payload, PurchaseListener listener) {
		// Calrevia keeps a single purchase listener, so this replaces the listener of any purchase
		// still under way.
		Calrevia.registerPurchaseCallback(listener);
		payment.purchase(activity, productId, productNum, extraInfo, payload);
	}

	@Override
	public void purchase(Activity activity, String productId, String orderId, PurchaseListener listener) {
		Calrevia.registerPurchaseCallback(listener);
		payment.purchase(activity, productId, orderId);
	}

	@Override
	public void reVerifyPurchase() {
		payment.reVerifyPurchas();
	}

	@Override
	public void sendExtData(Activity activity, String type, String data) {
		payment.sendExtData(activity, type, data);
	}

	/**
	 * Keeps the listener for the share under way, and tells it ERROR when no SDK lists the
	 * channel.
	 */
	private AbstractSDKBase findShareSDK(String channel, ShareListener listener) {
		// The field is overwritten before the lookup, so the shared shareCallback always reports
		// to the listener of the latest share.
		shareListener = listener;
		AbstractSDKBase sdk = findSDK(channel);
		if (sdk == null) {
			// The listener already has its ERROR here, and the share methods send nothing when the
			// result is null.
			listener.onComplete(ResultDefine.ERROR, "share channel not supported:" + channel);
		}
		return sdk;
	}

	@Override
	public void share(Activity activity, String channel, String content, ShareListener listener) {
		AbstractSDKBase sdk = findShareSDK(channel, listener);
		if (sdk != null) {
			sdk.sendStringData(activity, channel, content);
		}
	}

	@Override
	public void share(Activity activity, String channel, byte[] content, ShareListener listener) {
		AbstractSDKBase sdk = findShareSDK(channel, listener);
		if (sdk != null) {
			sdk.sendBytesData(activity, channel, content);
		}
	}

	@Override
	public void reConnect(Activity activity) {
		payment.reConnect(activity);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// A login panel result becomes a JSON payload for AccountManager. RESULT_OK with a
		// "payload" extra passes that text through as it is. Back leaves RESULT_CANCELED, and a
		// missing intent or extra gives {"code":-2} instead.
		if (requestCode == LOGIN_PANEL_REQUEST) {
			String payload = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				payload = data.getStringExtra("payload");
			}
			AccountManager.getInstance().handleWebLoginResult(payload != null ? payload : "{\"code\":-2}");
		}
		// Every request code, including the login panel's, also reaches each SDK that extends
		// AbstractActivity, and then the payment.
		for (AbstractSDKBase sdk : sdkList) {
			if (sdk instanceof AbstractActivity) {
				((AbstractActivity) sdk).onActivityResult(activity, requestCode, resultCode, data);
			}
		}
		payment.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void onDestroy(Activity activity) {
		// Only the payment hears about destroy; the channel SDKs in sdkList are not told.
		payment.onDestroy();
	}
}
