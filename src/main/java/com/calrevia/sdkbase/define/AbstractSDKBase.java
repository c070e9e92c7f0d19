package com.calrevia.sdkbase.define;

import android.app.Activity;
import android.content.Context;

import com.calrevia.sdkbase.util.JoyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every channel SDK. Each one lists the function names it handles in functionList,
 * and hands its results back through joyCallback.
 */
public abstract class AbstractSDKBase {

    protected List<String> functionList = new ArrayList<>();

    protected CalreviaListener.SDKFuncListener joyCallback;

    public void init(String configStr, CalreviaListener.SDKFuncListener callback) {
        this.joyCallback = callback;
    }

    public boolean isFunctionSupported(String function) {
        return functionList.contains(function);
    }

    protected void writeLog(String msg) {
        JoyLogger.i(getClass(), msg);
    }

    protected void writeError(String msg) {
        JoyLogger.e(getClass(), msg);
    }

    public abstract void onActivityCreate(Context context);

    public abstract void sendStringData(Activity activity, String type, String data);

    public abstract void sendBytesData(Activity activity, String type, byte[] datas);

    public abstract String getSDKConfig(String key, String defaultValue);
}
