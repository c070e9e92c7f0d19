package com.calrevia.sdkbase.define;

import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer {"code","message","data"}. An empty or unreadable answer means the server
 * could not be reached: code -1 with the network error text.
 */
public class HttpDataEntity {

    private static final int NETWORK_ERROR_CODE = -1;
    /**
     * The code the server gives for an unknown or expired token.
     */
    private static final int TOKEN_ERROR_CODE = 401;

    private final String response;
    private int code = NETWORK_ERROR_CODE;
    private String message = "";
    private String data = "";

    public HttpDataEntity(String response) {
        this.response = response;
        try {
            JSONObject json = new JSONObject(response);
            code = json.getInt("code");
            message = json.optString("message");
            data = json.optString("data");
        } catch (JSONException e) {
            JoyLogger.e(HttpDataEntity.class, "no answer from the server");
            code = NETWORK_ERROR_CODE;
            message = LanguageManager.getInstance().networkError();
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR_CODE;
    }

    public boolean isTokenError() {
        return code == TOKEN_ERROR_CODE;
    }

    @Override
    public String toString() {
        return response;
    }
}
