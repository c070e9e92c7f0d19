/*
 * Exposes the SDK's public entry points to a game: init picks a platform implementation, and most
 * later calls forward to it together with the activity, which is held through a weak reference.
 * The first init sets up CalreviaConf and the stub; later init calls only replace the stored
 * activity. Login, bind and switch set AccountManager's login type before asking the stub to log
 * in, so the platform's answer is routed to the matching request. Other methods open web pages,
 * fetch user info on a worker thread, or pass Activity lifecycle events to the stub. Methods that
 * check the reference and stub do nothing before init; the rest need init to have run.
 */
package com.calrevia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.calrevia.sdk.AccountManager.LoginType;
import com.calrevia.sdk.ui.LoginActivity;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.CalreviaConf.MetaDefine;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener.BindListener;
import com.calrevia.sdkbase.define.CalreviaListener.GetAccountInfoListener;
import com.calrevia.sdkbase.define.CalreviaListener.LogOffListener;
import com.calrevia.sdkbase.define.CalreviaListener.LoginListener;
import com.calrevia.sdkbase.define.CalreviaListener.PurchaseListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;
import com.calrevia.sdkbase.define.CalreviaListener.ShareListener;
import com.calrevia.sdkbase.define.CalreviaListener.SkusListListener;
import com.calrevia.sdkbase.define.CalreviaListener.SwitchListener;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;

import java.lang.ref.WeakReference;

/**
 * Singleton facade that forwards calls to a platform stub. The stub is chosen from the
 * "Calrevia.Channel" meta-data.
 */
public class CalreviaProxy {

	/**
	 * Created eagerly, so every caller shares one proxy.
	 */
	private static final CalreviaProxy instance = new CalreviaProxy();

	/**
	 * Null until init; afterwards either the channel's implementation or CalreviaProxyStubImpl as
	 * a fallback.
	 */
	private AbstractCalreviaPlatform stub;

	/**
	 * Holds the host activity without keeping it alive; get() can return null once it is
	 * collected, and most guards check only the reference, not that result.
	 */
	private WeakReference<Activity> activityWeakReference;

	/**
	 * Set once the first init completes and never cleared, so configuration and stub are created
	 * only once.
	 */
	private boolean isInit;

	public static CalreviaProxy getInstance() {
		return instance;
	}

	/**
	 * The activity is stored before the isInit check, so a repeat call from a new activity still
	 * updates the target. The game, package and environment codes are passed empty.
	 */
	public void init(Activity activity, String lang) {
		JoyLogger.i(CalreviaProxy.class, "init" );
		this.activityWeakReference = new WeakReference<Activity>(activity);

		if (isInit) {
			return;
		}

		CalreviaConf.getInstance().init(activity, "", "", "");

		initStubImpl(activity, lang);

		isInit = true;
	}

	/**
	 * Same as the other init, but passes the given codes to CalreviaConf.
	 */
	public void init(Activity activity, String gameCode,
					 String packageCode, String env, String lang) {
		JoyLogger.i(CalreviaProxy.class, "init" );
		this.activityWeakReference = new WeakReference<Activity>(activity);

		if (isInit) {
			return;
		}

		CalreviaConf.getInstance().init(activity, gameCode, packageCode, env);

		initStubImpl(activity, lang);

		isInit = true;
	}

	/**
	 * An empty channel, a missing class, a class that is not an AbstractCalreviaPlatform or lacks
	 * a public no-argument constructor all leave stub null, and the fallback is used; stub.init
	 * runs in every case.
	 */
	private void initStubImpl(Activity activity, String lang) {
		String channel =
				CalreviaConf.getInstance().getMetaInfo(MetaDefine.CHANNEL);
		JoyLogger.i(CalreviaProxy.class, "channel:"+channel);
		if (!"".equals(channel)) {
			try {
				// For example, channel "Foo" gives com.calrevia.platform.Foo.CalreviaPlatformImpl4Foo.
				String implClazzName = "com.calrevia.platform." + channel
						+ ".CalreviaPlatformImpl4" + channel;
				Class<?> implClass = Class.forName(implClazzName);
				stub = (AbstractCalreviaPlatform) implClass.newInstance();
			} catch (Exception e) {
				JoyLogger.w(getClass(), "initStubImpl error:"
						+ e.getMessage());
			}
		}

		if (stub == null) {
			stub = new CalreviaProxyStubImpl();
		}

		stub.init(activity, lang);
	}

	public void onCreate(Application app) {

	}

	public void registerLoginCallback(final LoginListener listener) {
		Calrevia.registerLoginCallback(listener);
	}

	/**
	 * Depends on the stored token alone, while showUserCenter also needs AccountManager's login
	 * flag.
	 */
	public boolean isLogin(){
		return CalreviaConf.getInstance().isTokenExist();
	}

	public void logout() {
		if (null != activityWeakReference && null != stub) {
			stub.logout(activityWeakReference.get());
		}
	}

	public void login() {
		// Defaults to login type 3. Must be called after init().
		AccountManager.getInstance().setLoginType(LoginType.LOGIN);
		login(activityWeakReference.get(), 3);
	}

	/**
	 * Returns silently before init; a non-numeric loginType throws NumberFormatException.
	 */
	public void login(String loginType) {
		if (null == activityWeakReference) {
			return;
		}
		AccountManager.getInstance().setLoginType(LoginType.LOGIN);
		login(activityWeakReference.get(), Integer.parseInt(loginType));
	}

	/**
	 * Needs init first, because the reference is dereferenced without a check.
	 */
	public void login(int loginType) {
		AccountManager.getInstance().setLoginType(LoginType.LOGIN);
		login(activityWeakReference.get(), loginType);
	}

	public void setClientChannelCode(String code) {
		CalreviaConf.getInstance().setClientChannelCode(code);
	}

	/**
	 * Shared by login, bindAccount and switchAccount; does nothing when the activity has been
	 * collected or no stub exists.
	 */
	void login(Activity activity, int loginType) {
		if (null != activity && null != stub) {

			stub.doLogin(activity, loginType);
		}
	}

	/**
	 * Both purchase overloads pass the listener to the stub, which owns reporting the result.
	 */
	public void purchase(String productId,
												int productNum, String extraInfo,
												String payload, final PurchaseListener payListener) {
		if (null != activityWeakReference && null != stub) {

			stub.purchase(activityWeakReference.get(), productId, productNum,
									extraInfo, payload, payListener);
		}
	}

	public void purchase(String productId,
												String payload, final PurchaseListener payListener) {
		if (null != activityWeakReference && null != stub) {

			stub.purchase(activityWeakReference.get(), productId, payload, payListener);
		}
	}

	/**
	 * Needs the activity reference even though the stub call takes no activity.
	 */
	public void reVerifyPurchas() {
		if (null != activityWeakReference && null != stub) {

			stub.reVerifyPurchase();
		}
	}

	/**
	 * Goes through the stub's generic sendExtData with the key "set_skusList"; the listener is
	 * registered separately through setSkusListListener.
	 */
	public void setSkusList(String skusList) {
		JoyLogger.i(getClass(), "setSkusList:"+skusList);
		if (null != activityWeakReference && null != stub) {
			stub.sendExtData(activityWeakReference.get(), "set_skusList", skusList);
		}
	}

	public void setSkusListListener(SkusListListener listener) {
		Calrevia.registerSetSkusListCallback(listener);
	}

	/**
	 * Opens the page only when a token is stored and a login succeeded in this process; otherwise
	 * a localized toast asks the user to log in.
	 */
	public void showUserCenter() {
		if (null == activityWeakReference) {
			return;
		}

		if (CalreviaConf.getInstance().isTokenExist() && AccountManager.getInstance().isLogin()) {
			String url = CalreviaConf.getInstance().getUrlDefine().webviweUrl();

			openUrl(url, "UserCenter");
		} else {
			JoyToastUtils.showShortMessage(activityWeakReference.get(), LanguageManager.getInstance().loginFirst());
		}
	}

	/**
	 * The listener is registered and ext stored in CalreviaConf before the page opens, with an
	 * empty title.
	 */
	public void logOff(String ext, LogOffListener listener) {
		if(null == activityWeakReference) {
			return ;
		}

		Calrevia.registerLogOffListener(listener);

		CalreviaConf.getInstance().setWebViewExtData(ext);
		String logOffUrl = CalreviaConf.getInstance().getUrlDefine().logOffUrl();
		openUrl(logOffUrl, "");
	}

	/**
	 * Does not check the reference, so init must have run.
	 */
	public void openUrl(String url, String title) {
		WebManager.getInstance().load(activityWeakReference.get(), url, title);
	}

	/**
	 * Failures from startActivity, such as no app able to handle the URI, are caught and logged.
	 */
	public void openBrowser(String url) {
		if(null == activityWeakReference) {
			return ;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try{
			activityWeakReference.get().startActivity(intent);
		}catch (Exception e){
			JoyLogger.e(CalreviaProxy.class, "openBrowser() error:" + e.getLocalizedMessage());
		}
	}

	public String getLang() {
		return CalreviaConf.getInstance().getLang();
	}

	public void setLang(String lang) {
		CalreviaConf.getInstance().setLang(lang);
	}

	/**
	 * Shows nothing once agreement has been recorded.
	 */
	public void showAgreement() {
		if (CalreviaConf.getInstance().hasAgreed()) {
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(activityWeakReference.get())
				.setTitle(LanguageManager.getInstance().agreementTitle())
				.setMessage(LanguageManager.getInstance().agreementMsg())
				.setNeutralButton(LanguageManager.getInstance().btnConfirm(), null)
				.setPositiveButton(LanguageManager.getInstance().btnAgreement(), null).create();
		// show() must come before getButton, which returns null until the dialog is shown.
		dialog.show();

		// override button listener
		Button okBtn = dialog.getButton(Dialog.BUTTON_NEUTRAL);
		// Listeners set this way replace the builder's dismiss-on-click handling; the neutral
		// confirm button records agreement and closes the dialog itself.
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CalreviaConf.getInstance().setAgreed();
				dialog.dismiss();
			}
		});

		Button cancelBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
		// The positive button opens the agreement page and leaves the dialog open, so the user
		// comes back to it.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityWeakReference.get(), WebViewActivity.class);
				intent.putExtra("url", CalreviaConf.getInstance().getUrlDefine().aggrementUrl());
				intent.putExtra("title", LanguageManager.getInstance().agreementTitle());
				activityWeakReference.get().startActivity(intent);
			}
		});

		// cancelling the dialog also counts as agreement
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				CalreviaConf.getInstance().setAgreed();
			}
		});
	}

	/**
	 * The text and byte-array overloads both do nothing before init.
	 */
	public void share(String channel, String content, ShareListener listener) {
		if(null != activityWeakReference && null != stub) {
			stub.share(activityWeakReference.get(), channel, content, listener);
		}
	}

	public void share(String channel, byte[] content, ShareListener listener) {
		if(null != activityWeakReference && null != stub) {
			stub.share(activityWeakReference.get(), channel, content, listener);
		}
	}

	/**
	 * The result comes back through the host activity's onActivityResult with request code 1000.
	 */
	public void showLoginPanel(){
		Intent intent = new Intent(activityWeakReference.get(), LoginActivity.class);
		activityWeakReference.get().startActivityForResult(intent, 1000);
	}

	/**
	 * The token goes in the query string, and the listener is called on the worker thread with the
	 * full response text in both outcomes.
	 */
	public void getUserInfo(final GetAccountInfoListener listener){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = CalreviaConf.getInstance().getUrlDefine().userInfoUrl();
				url = url + "?token=" + CalreviaConf.getInstance().getToken();
				HttpDataEntity data = new HttpDataEntity(Calrevia.doGet(url));
				if(200 == data.getCode()) {
					listener.onComplete(ResultDefine.SUCCESS, data.toString());
				} else {
					JoyLogger.e(CalreviaProxy.class, "getUserInfo error:" + data.getMessage());
					listener.onComplete(ResultDefine.ERROR, data.toString());
				}
			}
		}).start();
	}

	public void bindAccount(int loginType, BindListener listener){
		bindAccount(activityWeakReference.get(), loginType, listener);
	}

	/**
	 * The type is set before the listener is registered and login begins, so
	 * AccountManager.onSdkLoginFinish routes a success to the bind request.
	 */
	void bindAccount(Activity activity, int loginType, BindListener listener) {
		AccountManager.getInstance().setLoginType(LoginType.BIND);
		Calrevia.registerBindCallback(listener);
		login(activity, loginType);
	}

	/**
	 * Same ordering as bindAccount, so a successful login is routed to the switch request.
	 */
	void switchAccount(Activity activity, int loginType, SwitchListener listener) {
		AccountManager.getInstance().setLoginType(LoginType.SWITCH);
		Calrevia.registerSwitchCallback(listener);
		login(activity, loginType);
	}

	public void reConnect() {
		if (null != activityWeakReference && null != stub) {
			stub.reConnect(activityWeakReference.get());
		}
	}

	public void onNewIntent(Intent intent) {
		if (null != activityWeakReference && null != stub) {
			stub.onNewIntent(activityWeakReference.get(), intent);
		}
	}

	public void onStart() {
		if (null != activityWeakReference && null != stub) {
			stub.onStart(activityWeakReference.get());
		}
	}

	public void onStop() {
		if (null != activityWeakReference && null != stub) {
			stub.onStop(activityWeakReference.get());
		}
	}

	public void onResume() {
		if (null != activityWeakReference && null != stub) {
			stub.onResume(activityWeakReference.get());
		}
	}

	public void onPause() {
		if (null != activityWeakReference && null != stub) {
			stub.onPause(activityWeakReference.get());
		}
	}

	public void onRestart() {
		if (null != activityWeakReference && null != stub) {
			stub.onRestart(activityWeakReference.get());
		}
	}

	public void onDestroy() {
		if (null != activityWeakReference && null != stub) {
			stub.onDestroy(activityWeakReference.get());
		}
	}

	/**
	 * Needs init first, because the reference is dereferenced without a check.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(activityWeakReference.get(),
										requestCode, resultCode, data);
	}

	/**
	 * Forwards only when the activity and stub exist; otherwise the result is dropped.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode,
												Intent data) {
		if ((null != activity) && (null != stub)) {

			stub.onActivityResult(activity, requestCode, resultCode,
														data);
		}
	}

}
