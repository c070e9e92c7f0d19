/*
 * Shares text or images to other installed apps through ACTION_SEND intents aimed at one fixed
 * package. init registers six function keys, and sendStringData and sendBytesData pick the target
 * package for a key, check it with checkApkExist, and hand off to shareText2App or shareImg2App,
 * which report through shareCallback. For the WhatsApp keys, WHATS_APP_MESSAGE is tried first and
 * WHATS_APP_BUSINESS second. A missing app gives ERROR with an install message, and an unknown key
 * only logs an error and sends no callback.
 */
package com.calrevia.sdk.whatsapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrevia.sdkbase.define.AbstractSDKBase;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.util.DevicesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WhatsAppSDK extends AbstractSDKBase {

    /**
     * Function keys added to functionList in init, one text key and one image key per target app.
     */
    private static final String WHATSAPP_SHARE_TEXT = "whatsapp_share_text";
    private static final String WHATSAPP_SHARE_IMG = "whatsapp_share_img";
    private static final String INS_SHARE_TEXT = "ins_share_text";
    private static final String INS_SHARE_IMAGE = "ins_share_img";
    private static final String TELEGRAM_SHARE_TEXT = "telegram_share_text";
    private static final String TELEGRAM_SHARE_IMAGE = "telegram_share_img";

    /**
     * Package names passed to checkApkExist and set on the intent so that only that app receives
     * it.
     */
    private static final String WHATS_APP_MESSAGE = "com.whatsapp";
    private static final String WHATS_APP_BUSINESS = "com.whatsapp.w4b";
    private static final String INS_APP = "com.instagram.android";
    private static final String TELEGRAM_APP = "org.telegram.messenger";

    @Override
    public void init(String configStr, CalreviaListener.SDKFuncListener callback) {
        super.init(configStr, callback);
        writeLog("init");
        functionList.add(WHATSAPP_SHARE_TEXT);
        functionList.add(WHATSAPP_SHARE_IMG);
        functionList.add(INS_SHARE_IMAGE);
        functionList.add(INS_SHARE_TEXT);
        functionList.add(TELEGRAM_SHARE_IMAGE);
        functionList.add(TELEGRAM_SHARE_TEXT);
    }

    /**
     * Nothing needs setting up at activity creation; the method only logs.
     */
    @Override
    public void onActivityCreate(Context context) {
        writeLog("onActivityCreate");
    }

    @Override
    public void sendBytesData(Activity activity, String type, byte[] datas) {
        if (INS_SHARE_IMAGE.equals(type)) { // share image to ins
            if (DevicesUtils.checkApkExist(activity, INS_APP)) {
                shareImg2App(activity, INS_APP, datas);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install ins first");
            }
        } else if (WHATSAPP_SHARE_IMG.equals(type)) {// share image to whatsapp
            // When both packages are installed, WHATS_APP_MESSAGE is used.
            if (DevicesUtils.checkApkExist(activity, WHATS_APP_MESSAGE)) {
                shareImg2App(activity, WHATS_APP_MESSAGE, datas);
            } else if (DevicesUtils.checkApkExist(activity, WHATS_APP_BUSINESS)) {
                shareImg2App(activity, WHATS_APP_BUSINESS, datas);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install whatsapp first");
            }
        } else if (TELEGRAM_SHARE_IMAGE.equals(type)) { // share image to telegram
            if (DevicesUtils.checkApkExist(activity, TELEGRAM_APP)) {
                shareImg2App(activity, TELEGRAM_APP, datas);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install telegram first");
            }
        } else {
            writeError("sendBytesData type：" + type + "is not defined");

        }
    }

    @Override
    public void sendStringData(Activity activity, String type, String data) {
        if (WHATSAPP_SHARE_TEXT.equals(type)) {// share text to whatsapp
            if (DevicesUtils.checkApkExist(activity, WHATS_APP_MESSAGE)) {
                shareText2App(activity, WHATS_APP_MESSAGE, data);
            } else if (DevicesUtils.checkApkExist(activity, WHATS_APP_BUSINESS)) {
                shareText2App(activity, WHATS_APP_BUSINESS, data);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install whatsapp first");
            }
        } else if (INS_SHARE_TEXT.equals(type)) {// share text to ins
            if (DevicesUtils.checkApkExist(activity, INS_APP)) {
                shareText2App(activity, INS_APP, data);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install ins first");
            }
        } else if (TELEGRAM_SHARE_TEXT.equals(type)) { // share text to telegram
            if (DevicesUtils.checkApkExist(activity, TELEGRAM_APP)) {
                shareText2App(activity, TELEGRAM_APP, data);
            } else {
                joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install telegram first");
            }
        } else {
            writeError("sendStringData type：" + type + "is not defined");

        }
    }


    /**
     * Sends text/plain with EXTRA_TEXT to appId. SUCCESS is reported as soon as startActivity
     * returns, not when the user actually sends; if no activity in appId accepts the intent,
     * ActivityNotFoundException leads to ERROR.
     */
    private void shareText2App(final Activity activity, String appId, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(appId);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(intent);
            joyCallback.shareCallback(CalreviaListener.ResultDefine.SUCCESS, "");
        } catch (ActivityNotFoundException ex) {
            writeError("share error:" + ex.getLocalizedMessage());
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "please install app first");
        }
    }

    private void shareImg2App(final Activity activity, String appId, byte[] imgBytes) {
        // The name is stamped to the second, so two shares within the same second use the same
        // file name.
        String fileName = "IMG_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".jpg";
        Uri uri = DevicesUtils.saveFileToExtCache(activity, fileName, imgBytes);
        // A null Uri means the save failed; ERROR is reported and no intent is started.
        if (uri == null) {
            joyCallback.shareCallback(CalreviaListener.ResultDefine.ERROR, "save image error");
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(appId);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(intent, "Share to"));
        joyCallback.shareCallback(CalreviaListener.ResultDefine.SUCCESS, "");
    }

    @Override
    public String getSDKConfig(String key, String defaultValue) {
        // Returns null for any key, ignoring the default value.
        return null;
    }
}
