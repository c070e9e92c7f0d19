/*
 * Runs the login, bind and switch account requests against the server and reports each outcome
 * through Calrevia's close callbacks. A platform login result enters through onSdkLoginFinish,
 * which turns a success into a request body of identity and device fields and routes it by
 * loginType; callers must set that type before the platform answers. Each request posts its body
 * on a new thread, and successful login or switch responses pass through onHttpLoginSuccess, which
 * notifies the login listener and stores the token. Guest login and web login results take their
 * own paths into the same login handling.
 */
package com.calrevia.sdk;

import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.CalreviaConf;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener.BindListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;
import com.calrevia.sdkbase.define.CalreviaListener.SwitchListener;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {

	/**
	 * Chooses which request a successful platform login continues into and which close callback
	 * receives a failure.
	 */
	static enum LoginType {
		LOGIN,
		BIND,
		SWITCH
	}

	/**
	 * Becomes true only after a login response passes onHttpLoginSuccess, and false on a login
	 * error; the worker thread in loginAccount writes it, and switchAccount leaves it unchanged.
	 */
	private boolean isLogin;

	/**
	 * Starts as LOGIN and is never reset after a flow ends, so the next platform result reuses the
	 * last type unless a caller sets a new one first.
	 */
	private LoginType loginType = LoginType.LOGIN;

	private static AccountManager instance = new AccountManager();

	public static AccountManager getInstance(){
		return instance;
	}

	boolean isLogin() {
		return isLogin;
	}

	void setLoginType(LoginType loginType) {
		JoyLogger.e(AccountManager.class,
				"setLoginType:"+loginType);
		this.loginType = loginType;
	}

	/**
	 * Called only after a successful platform login; the default branch is reached only if a
	 * constant is added without a case.
	 */
	private void onSdkLoginSuccess(Map<String, Object> bodyMap) {
		switch (this.loginType) {
		case LOGIN:
			loginAccount(bodyMap);
			break;
		case BIND:
			bindAccount(bodyMap);
			break;
		case SWITCH:
			switchAccount(bodyMap);
			break;
		default:
			break;
		}
	}

	public void onSdkLoginFinish(LoginDataEntity loginDataEntity) {
		// A null type falls back to LOGIN so the result still reaches a listener.
		if(null == this.loginType) {
			JoyLogger.e(AccountManager.class, " onSdkLoginCancel() error"
					+ ", loginType == null");
			this.loginType = LoginType.LOGIN;
		}

		if (loginDataEntity.getResult() == ResultDefine.SUCCESS) {
			// The credential is sent empty; the platform's token and secret travel as
			// channel_token and channel_secret instead.
			Map<String, Object> map = makeBodyMap(loginDataEntity.getUserID()
					,"" , loginDataEntity.getAccountName()
					, loginDataEntity.getEmail());
			map.put("channel_token", loginDataEntity.getToken());
			map.put("channel_secret", loginDataEntity.getTokenSecret());
			// Extra info is merged last, so its keys overwrite the fields built above; for example
			// an "email" entry replaces the entity's email.
			if(null != loginDataEntity.getExtInfo()) {
				map.putAll(loginDataEntity.getExtInfo());
			}
			onSdkLoginSuccess(map);
		} else {
			switch (this.loginType) {
			case LOGIN:
				Calrevia.loginClose(loginDataEntity.getResult(), loginDataEntity.getMsg());
				break;
			case BIND:
				Calrevia.bindClose(loginDataEntity.getResult(), loginDataEntity.getMsg());
				break;
			case SWITCH:
				Calrevia.switchClose(loginDataEntity.getResult(), loginDataEntity.getMsg());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the device ID as identity with empty credential, name and email, and always takes the
	 * LOGIN path whatever loginType holds.
	 */
	void guestLogin() {
		JoyLogger.i(AccountManager.class, "start guestLogin");

		Map<String, Object> bodyMap = makeBodyMap(
				CalreviaConf.getInstance().getDeviceID(), "", "", "");
		loginAccount(bodyMap);
	}

	/**
	 * Builds a new map per request; channel_id is read from the current login channel, so callers
	 * that change the channel must do so before this call. A null email becomes "", while other
	 * null arguments are stored as they are.
	 */
	private Map<String, Object> makeBodyMap(String userId, String password, String username, String email) {
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("channel_id", CalreviaConf.getInstance().getLoginChannel());
		bodyMap.put("identity", userId);
		bodyMap.put("credential", password);
		bodyMap.put("account_name", username);
		if (email != null) {
			bodyMap.put("email", email);
		} else {
			bodyMap.put("email", "");
		}
		bodyMap.put("device_net", CalreviaConf.getInstance().getDeviceNet());
		bodyMap.put("device_carrier", CalreviaConf.getInstance().getDeviceCarrier());
		bodyMap.put("device_ua", CalreviaConf.getInstance().getDeviceUA());
		bodyMap.put("device_os", CalreviaConf.getInstance().getDeviceOS());
		bodyMap.put("device_ratio", CalreviaConf.getInstance().getDeviceRatio());
		bodyMap.put("device_real_ratio", CalreviaConf.getInstance().getDeviceRealRatio());
		bodyMap.put("android_id", CalreviaConf.getInstance().getAndroidID());
		bodyMap.put("device_serial", CalreviaConf.getInstance().getDeviceSerial());
		bodyMap.put("bundle_id", CalreviaConf.getInstance().getPackageName());
		bodyMap.put("client_channel_code", CalreviaConf.getInstance().getClientChannelCode());
		bodyMap.put("google_adid", CalreviaConf.getInstance().getGoogleADID());
		bodyMap.put("sdk_version", "1.7.2");
		return bodyMap;
	}

	/**
	 * The listener and SWITCH are set before parsing, so a JSON error leaves the type at SWITCH
	 * with no callback fired. The payload needs channel_id as a numeric string, email and pwd, and
	 * the email serves as both identity and email; a non-numeric channel_id throws
	 * NumberFormatException out of this method.
	 */
	void switchCalreviaAccount(String payload, SwitchListener switchListener) {
		Calrevia.registerSwitchCallback(switchListener);
		this.loginType = LoginType.SWITCH;
		Map<String, Object> bodyMap;
		try {
			JSONObject json = new JSONObject(payload);
			String channelId = json.getString("channel_id");
			// The channel is set before makeBodyMap because that method reads channel_id from the
			// configuration.
			CalreviaConf.getInstance().setLoginChannel(Integer.parseInt(channelId));
			String email = json.getString("email");
			String pwd = json.getString("pwd");
			bodyMap = makeBodyMap(email, pwd, "", email);
			switchAccount(bodyMap);
		} catch (JSONException e) {
			JoyLogger.e(AccountManager.class,
					"switchCalreviaAccount() pares json error：" + e.getMessage());
		}
	}

	/**
	 * Same parsing and ordering as switchCalreviaAccount, but the body goes to the bind request.
	 */
	void bindCalreviaAccount(String payload, BindListener bindListener) {
		Calrevia.registerBindCallback(bindListener);
		this.loginType = LoginType.BIND;
		Map<String, Object> bodyMap;
		try {
			JSONObject json = new JSONObject(payload);
			String channelId = json.getString("channel_id");
			CalreviaConf.getInstance().setLoginChannel(Integer.parseInt(channelId));
			String email = json.getString("email");
			String pwd = json.getString("pwd");

			bodyMap = makeBodyMap(email, pwd, "", email);
			bindAccount(bodyMap);
		} catch (JSONException e) {
			JoyLogger.e(AccountManager.class,
					"bindJoyAccount() pares json error：" + e.getMessage());
		}
	}

	/**
	 * Code -1 or -2 reports CANCER with a localized message and leaves isLogin unchanged; 200
	 * hands "data" to onHttpLoginSuccess; any other code reports ERROR with the server's message.
	 * A parse failure is only logged, so no listener is told.
	 */
	void handleWebLoginResult(String payload) {
		// the payload carries the login token, so it is not logged
		JoyLogger.i(AccountManager.class, "handleLoginResult");

		try {
			JSONObject json = new JSONObject(payload);

			int code = json.getInt("code");
			if (code == -1) {
				Calrevia.loginClose(ResultDefine.CANCER,
						LanguageManager.getInstance().networkError());
				return;
			} else if (code == -2) {
				Calrevia.loginClose(ResultDefine.CANCER,
						LanguageManager.getInstance().sdkLoginCancel());
				return;
			} else if (code == 200) {
				String data = json.getString("data");

				isLogin = onHttpLoginSuccess(data);
			} else {
				String message = json.getString("message");

				Calrevia.loginClose(ResultDefine.ERROR, message);
				isLogin = false;
			}
		} catch (JSONException e) {
			JoyLogger.e(HttpDataEntity.class, "", e);
		}
	}

	/**
	 * Does not touch isLogin or loginType; a 200 response may carry a new token, and a non-empty
	 * one replaces the stored token.
	 */
	private static void bindAccount(final Map<String, Object> bodyMap) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = CalreviaConf.getInstance().getUrlDefine().bindUrl();

				HttpDataEntity data = new HttpDataEntity(Calrevia.doPost(url, bodyMap));
				if (data.getCode() == 200) {
					String newToken;
					try {
						// A missing or unparsable token yields "", which keeps the current stored
						// token.
						JSONObject obj = new JSONObject(data.getData());
						newToken = obj.getString("token");
					} catch (JSONException e) {
						JoyLogger.i(AccountManager.class,
								"bind success, no need to change token");
						newToken = "";
					}

					if (!"".equals(newToken)) {
						JoyLogger.i(AccountManager.class,
								"bind success, change token now");
						CalreviaConf.getInstance().setToken(newToken);
					}

					// On success the bind listener gets the whole response text.
					Calrevia.bindClose(ResultDefine.SUCCESS, data.toString());
				} else {
					Calrevia.bindClose(ResultDefine.ERROR, data.getMessage());
				}
			}

		}).start();
	}

	/**
	 * Reports SUCCESS only when the code is 200 and the data holds both token and account_name.
	 */
	private void switchAccount(final Map<String, Object> bodyMap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = CalreviaConf.getInstance().getUrlDefine().switchUrl();
				HttpDataEntity data = new HttpDataEntity(
						Calrevia.doPost(url, bodyMap));

				// onHttpLoginSuccess also calls loginClose, so the login listener and the switch
				// listener are both notified.
				if (data.getCode() == 200 && onHttpLoginSuccess(data.getData())) {
					Calrevia.switchClose(ResultDefine.SUCCESS, data.toString());
				} else {
					Calrevia.switchClose(ResultDefine.ERROR, data.toString());
				}
			}
		})
		.start();
	}

	/**
	 * On a non-200 reply the stored token is cleared unless the failure was a network error, so a
	 * server rejection drops the token while lost connectivity keeps it.
	 */
	private void loginAccount(final Map<String, Object> bodyMap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = CalreviaConf.getInstance().getUrlDefine().loginUrl();

				HttpDataEntity data = new HttpDataEntity(Calrevia.doPost(url, bodyMap));
				if (data.getCode() == 200) {
					isLogin = onHttpLoginSuccess(data.getData());
				} else {
					if(!data.isNetworkError()) {
						CalreviaConf.getInstance().cleanToken();
					}

					Calrevia.loginClose(ResultDefine.ERROR, data.getMessage());
					isLogin = false;
				}
			}

		}).start();
	}

	/**
	 * Returns false, after an ERROR to the login listener, when the data lacks the token or the
	 * account name; the stored token is then kept.
	 */
	private boolean onHttpLoginSuccess(String data) {
		// If parsing fails here, the stored token is left as it was.
		String token = "";
		String accountName = "";
		try {
			JSONObject json = new JSONObject(data);
			token = json.getString("token");
			accountName = json.getString("account_name");
		} catch (JSONException e) {
			JoyLogger.e(AccountManager.class, "onHttpLoginSuccess() JSONException1", e);
			Calrevia.loginClose(ResultDefine.ERROR, e.getMessage());
			return false;
		}

		// This block only builds the listener's JSON, such as {"token":…,"channel":…}; if it
		// fails, the token is still stored and true is returned.
		try {
			JSONObject json = new JSONObject();
			json.put("token", token);
			json.put("channel", CalreviaConf.getInstance().getLoginChannel());
			Calrevia.loginClose(ResultDefine.SUCCESS, json.toString());
		} catch (JSONException e) {
			JoyLogger.e(AccountManager.class, "onHttpLoginSuccess() JSONException2", e);
		}

		// The token is saved after the login listener has been called.
		CalreviaConf.getInstance().setToken(token);
		CalreviaConf.getInstance().showLoginSuccessToast(accountName);
		return true;
	}
}
