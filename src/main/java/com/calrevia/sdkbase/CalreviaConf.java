/*
 * Holds the SDK's process-wide configuration and device and session values in one singleton
 * created when the class loads. init stores the host activity weakly, copies the app's manifest
 * meta-data into a static bundle, and records the game, package and environment codes; most later
 * getters depend on that activity. Most values load lazily into fields where "" (or 0 for the
 * login channel) means not yet loaded. They fall back to manifest meta-data, device queries
 * through DevicesUtils, or the userInfo shared preferences table. getUrlDefine turns the
 * environment code into endpoint addresses through UrlManager.
 */
package com.calrevia.sdkbase;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.DevicesUtils;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.JoyToastUtils;
import com.calrevia.sdkbase.util.SharedPreferencesUtils;

import java.lang.ref.WeakReference;

public class CalreviaConf {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * state below.
     */
    private static final CalreviaConf instance = new CalreviaConf();
    /**
     * Held weakly so this singleton does not keep the activity alive. Any method that calls get()
     * on it needs init to have run first, because before init the reference itself is null.
     */
    private WeakReference<Activity> activityWeakReference;

    private String curLang = "";
    private String token = "";
    private String deviceID = "";
    private String deviceCarrier = "";
    private String deviceUA = "";
    private String deviceOS = "";
    private String deviceRatio = "";
    private String deviceRealRatio = "";

    private String deviceSerial = "";
    private String androidID = "";

    private String gameCode = "";
    private String packageCode = "";
    private String env = "";

    /**
     * 0 also marks the value as not yet loaded for getLoginChannel; 0000 is an octal literal equal
     * to 0.
     */
    private int loginChannel = 0000;
    private String clientChannelCode = "";

    private String googleADID = "";

    private String webViewExtData = "";//webView extData

    private static final String HAS_AGREE_KEY = "hasAgreed";
    private static final String LANG_KEY = "language";
    private static final String TOKEN_KEY = "token";
    private static final String CLIENT_CHANNEL_KEY = "client_channel";
    private static final String LOGIN_CHANNEL_KEY = "login_channel";
    /**
     * Shared preferences table that holds the token, agreement flag, language and channel values,
     * keyed by the constants above.
     */
    private static final String TABLE_NAME = "userInfo";

    /**
     * Built by the first getUrlDefine call and then reused.
     */
    private UrlDefine urlDefine;

    public static CalreviaConf getInstance() {
        return instance;
    }

    /**
     * Must run before any getter that uses the activity. Non-empty codes passed here take
     * precedence; passing "" leaves that code to be read from manifest meta-data when its getter
     * is first called.
     */
    public void init(Activity mainActivity, String gameCode, String packageCode, String env) {
        this.activityWeakReference = new WeakReference<>(mainActivity);

        metaInfoInit(mainActivity);

        this.gameCode = gameCode;
        this.packageCode = packageCode;
        this.env = env;

        DevicesUtils.getGoogleADID(mainActivity);
    }

    public String getEnv() {
        return env;
    }

    /**
     * The first result is cached, so a later init with another env does not change the addresses
     * returned.
     */
    public UrlDefine getUrlDefine() {
        if (urlDefine != null) {
            return urlDefine;
        }

        // If init received "" for env, the Calrevia.Env manifest entry is used instead.
        if ("".equals(this.env)) {
            this.env = getMetaInfo(MetaDefine.ENV);
        }

        // An unknown env, or "" when the manifest has no Calrevia.Env entry, falls to UrlManager's
        // default, whose addresses have no domain.
        this.urlDefine = UrlManager.getUrlDefine(env);
        return this.urlDefine;
    }

    //init MetaBundle
    private static Bundle metaBundle = new Bundle();

    /**
     * Fills the static bundle only while it is empty, so after a successful fill repeated init
     * calls skip the package manager. If the app declares no meta-data the bundle stays empty and
     * the read is tried again on the next init. Exceptions are logged and swallowed, which leaves
     * the getters returning their empty defaults.
     */
    private void metaInfoInit(Context context) {

        if (metaBundle.isEmpty()) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    if (appInfo.metaData != null && !appInfo.metaData.isEmpty()) {
                        metaBundle.putAll(appInfo.metaData);
                    }
                }
            } catch (Exception e) {
                JoyLogger.e(CalreviaConf.class, "metaInfoInit()", e);
            }
        }
    }

    /**
     * Returns "" instead of null both when nothing was loaded and when the key is absent.
     * Bundle.getString also yields null when the entry holds a non-string value, such as a numeric
     * manifest value, so that case returns "" as well.
     */
    public String getMetaInfo(String key) {
        if (metaBundle.isEmpty()) {
            JoyLogger.e(CalreviaConf.class, "metaBundle is empty");
            return "";
        }

        String metaInfo = metaBundle.getString(key);
        if (metaInfo == null) {
            JoyLogger.e(CalreviaConf.class, "Get meta infor error, please check your AndroidManifest.xml for meta:" + key);
            return "";
        }

        return metaInfo;
    }

    /**
     * Bundle.getInt gives 0 for a missing key or one of another type, so those cases and a stored
     * 0 all return 0 and are logged the same way.
     */
    public int getIntMetaData(String key) {
        if (metaBundle.isEmpty()) {
            JoyLogger.e(CalreviaConf.class, "metaBundle is empty");
            return 0;
        }

        int value = metaBundle.getInt(key);
        if (value == 0) {
            JoyLogger.e(CalreviaConf.class, "Get meta infor error, please check your AndroidManifest.xml for meta:" + key);
        }
        return value;
    }

    /**
     * The lazy getters below share one pattern: "" marks an unloaded field, so a source that
     * itself returns "" is queried again on every call. For example, with no Calrevia.GameCode
     * entry every getGameCode call reaches getMetaInfo and logs again.
     */
    public String getGameCode() {
        if (!"".equals(gameCode)) {
            return gameCode;
        }

        this.gameCode = getMetaInfo(MetaDefine.GAME_CODE);
        return gameCode;
    }

    public String getPackageCode() {
        if (!"".equals(packageCode)) {
            return packageCode;
        }

        this.packageCode = getMetaInfo(MetaDefine.PACKAGE_CODE);
        return packageCode;
    }

    public String getDeviceID() {
        if (!"".equals(deviceID)) {
            return deviceID;
        }

        this.deviceID = DevicesUtils.getUUID(activityWeakReference.get());
        return deviceID;
    }

    /**
     * Not cached, so each call reports the network state at that moment.
     */
    public String getDeviceNet() {

        return DevicesUtils.getNetworkState(activityWeakReference.get());

    }

    public String getDeviceCarrier() {
        if (!"".equals(deviceCarrier)) {
            return deviceCarrier;
        }

        this.deviceCarrier = DevicesUtils.getOperatorName(activityWeakReference.get());

        return deviceCarrier;

    }

    public String getDeviceUA() {
        if (!"".equals(deviceUA)) {
            return deviceUA;
        }

        // Joins the two parts with an underscore; for example, manufacturer Acme and model X1 give
        // "Acme_X1".
        this.deviceUA = DevicesUtils.getManufacturer() + "_" + DevicesUtils.getModel();
        return deviceUA;
    }

    public String getDeviceOS() {
        if (!"".equals(deviceOS)) {
            return deviceOS;
        }

        // For example, an SDK version of 33 gives "android_33".
        this.deviceOS = "android_" + DevicesUtils.getSdkVersion();
        return deviceOS;
    }

    public String getDeviceRatio() {
        if (!"".equals(deviceRatio)) {
            return deviceRatio;
        }

        this.deviceRatio = DevicesUtils.getRatio(activityWeakReference.get());
        return deviceRatio;
    }

    public String getDeviceRealRatio() {
        if (!"".equals(deviceRealRatio)) {
            return deviceRealRatio;
        }

        this.deviceRealRatio = DevicesUtils.getRealRatio(activityWeakReference.get());
        return deviceRealRatio;
    }

    public String getDeviceSerial() {
        if ("".equals(deviceSerial)) {
            deviceSerial = DevicesUtils.getSerial();
        }

        return deviceSerial;

    }

    public String getAndroidID() {
        if ("".equals(androidID)) {
            androidID = DevicesUtils.getAndroidID(activityWeakReference.get());
        }

        return androidID;

    }

    /**
     * Goes through getToken, so a token saved in an earlier run counts as present before anything
     * else has loaded it.
     */
    public boolean isTokenExist() {
        return !"".equals(getToken());
    }

    public String getToken() {
        if (!"".equals(token)) {
            return token;
        }

        // Falls back to the persisted token; the log records only whether a token was found, never
        // its value.
        token = SharedPreferencesUtils.readString(this.activityWeakReference.get(), TABLE_NAME, TOKEN_KEY);
        JoyLogger.i(CalreviaConf.class, "token loaded:" + !"".equals(token));
        return token;
    }

    /**
     * Updates the field and the userInfo table together so that getToken finds the token in the
     * next run.
     */
    public void setToken(String token) {
        this.token = token;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY, token);
    }

    /**
     * Clears both copies; clearing only the field would let the next getToken reload the stored
     * token.
     */
    public void cleanToken() {
        this.token = "";
        SharedPreferencesUtils.remove(activityWeakReference.get(), TABLE_NAME, TOKEN_KEY);
    }

    /**
     * Not cached, so every call reads the stored flag.
     */
    public boolean hasAgreed() {
        return SharedPreferencesUtils.readBool(activityWeakReference.get(), TABLE_NAME, HAS_AGREE_KEY);
    }

    public void setAgreed() {
        SharedPreferencesUtils.writeBool(activityWeakReference.get(), TABLE_NAME, HAS_AGREE_KEY, true);
    }

    /**
     * Resolution order is field, then stored preference, then device language. The device language
     * is then persisted, so later runs keep it even if the device setting changes. Returns "" when
     * the weakly held activity has been collected.
     */
    public String getLang() {
        if (!"".equals(curLang)) {
            return curLang;
        }

        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "CalreviaProxy mainActivity is null, please init first");
            return "";
        }

        curLang = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, LANG_KEY);
        if (curLang.equals("")) {
            curLang = DevicesUtils.getLanguage();
            JoyLogger.i(CalreviaConf.class, "language from device:" + curLang);
            SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, LANG_KEY, curLang);
        }

        return curLang;
    }

    /**
     * Overwrites both the field and the stored value. When the activity is no longer available the
     * call is only logged and changes nothing.
     */
    public void setLang(String lang) {
        if (activityWeakReference.get() == null) {
            JoyLogger.e(CalreviaConf.class, "CalreviaProxy mainActivity is null, please init first");
            return;
        }

        JoyLogger.i(CalreviaConf.class, "setLang:" + lang);
        this.curLang = lang;

        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, LANG_KEY, curLang);
    }

    public String getPackageName() {
        return DevicesUtils.getPackageName(activityWeakReference.get());
    }

    /**
     * Persisted so that getClientChannelCode in a later run can restore it.
     */
    public void setClientChannelCode(String clientChannelCode) {
        this.clientChannelCode = clientChannelCode;
        SharedPreferencesUtils.writeString(activityWeakReference.get(), TABLE_NAME, CLIENT_CHANNEL_KEY, clientChannelCode);
    }

    public String getClientChannelCode() {
        if ("".equals(clientChannelCode)) {
            clientChannelCode = SharedPreferencesUtils.readString(activityWeakReference.get(), TABLE_NAME, CLIENT_CHANNEL_KEY);
        }

        return clientChannelCode;
    }

    public void setLoginChannel(int loginChannel) {
        this.loginChannel = loginChannel;
        SharedPreferencesUtils.writeInt(activityWeakReference.get(), TABLE_NAME, LOGIN_CHANNEL_KEY, loginChannel);
    }

    /**
     * 0 means unloaded. So after setLoginChannel(0), each call reads the stored 0 again and logs
     * it.
     */
    public int getLoginChannel() {
        if (this.loginChannel == 0) {
            this.loginChannel = SharedPreferencesUtils.readInt(activityWeakReference.get(), TABLE_NAME, LOGIN_CHANNEL_KEY);
            JoyLogger.i(CalreviaConf.class, "get last loginChannel from Preferences:" + loginChannel);
        }
        return loginChannel;
    }

    /**
     * Nothing in this class derives or persists this value, so it stays "" until a caller sets it.
     */
    public void setGoogleADID(String gaID) {

        this.googleADID = gaID;
    }

    public String getGoogleADID() {
        return googleADID;
    }

    /**
     * Kept in memory only, unlike the token and channel values.
     */
    public String getWebViewExtData() {
        return webViewExtData;
    }

    public void setWebViewExtData(String webViewExtData) {
        this.webViewExtData = webViewExtData;
    }

    /**
     * The localized login message is used as a String.format pattern with nickName as its only
     * argument. Its format specifiers decide where the name appears; a pattern with none shows the
     * message without the name.
     */
    public void showLoginSuccessToast(String nickName) {
        String message = LanguageManager.getInstance().loginSuccess();
        message = String.format(message, nickName);

        JoyToastUtils.showShortMessage(activityWeakReference.get(), message);
    }

    /**
     * Manifest meta-data keys read through getMetaInfo. ENV is package-private, so only code in
     * this package can name it.
     */
    public static class MetaDefine {
        public static final String PAY_CHANNEL = "Calrevia.PayChannel";
        public static final String CHANNEL = "Calrevia.Channel";
        public static final String GAME_CODE = "Calrevia.GameCode";
        public static final String PACKAGE_CODE = "Calrevia.PackageCode";
        static final String ENV = "Calrevia.Env";
    }
}
