/*
 * Returns each SDK text in English or Chinese. The choice is made on every call from
 * CalreviaConf's current language, so a setLang made by init takes effect on the next call.
 */
package com.calrevia.sdkbase.lang;

import com.calrevia.sdkbase.CalreviaConf;

/**
 * The SDK's own texts: Chinese when the SDK language starts with "zh", English for any other.
 */
public class LanguageManager {

    private static final LanguageManager instance = new LanguageManager();

    public static LanguageManager getInstance() {
        return instance;
    }

    private String text(String en, String zh) {
        // The check is a prefix match, so "zh_TW" and "zh-CN" both give Chinese and "en" gives
        // English. getLang must not return null here.
        return CalreviaConf.getInstance().getLang().startsWith("zh") ? zh : en;
    }

    /**
     * A format with one %s for the nickname.
     */
    public String loginSuccess() {
        // The caller formats this, so with a nickname of "Player" the English text reads "Welcome,
        // Player".
        return text("Welcome, %s", "欢迎，%s");
    }

    public String loginFirst() {
        return text("Please log in first", "请先登录");
    }

    public String agreementTitle() {
        return text("User Agreement", "用户协议");
    }

    public String agreementMsg() {
        return text("Please read and accept the user agreement before you play.",
                "开始游戏前，请阅读并同意用户协议。");
    }

    public String btnConfirm() {
        return text("Accept", "同意");
    }

    public String btnAgreement() {
        return text("Read the agreement", "查看协议");
    }

    /**
     * HttpDataEntity uses this as the message for an unreachable server, code -1.
     */
    public String networkError() {
        return text("Network error, please try again", "网络错误，请重试");
    }

    public String sdkLoginCancel() {
        return text("Login cancelled", "登录已取消");
    }

    public String purchaseFailed() {
        return text("Purchase failed", "购买失败");
    }

    public String purchaseCancelled() {
        return text("Purchase cancelled", "购买已取消");
    }
}
