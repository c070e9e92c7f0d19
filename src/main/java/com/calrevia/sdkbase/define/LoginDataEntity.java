/*
 * Carries a channel SDK's login result. The two-argument constructor records a failure code and
 * message and leaves every user field "". The user constructors set SUCCESS and leave msg "".
 */
package com.calrevia.sdkbase.define;

import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;

import java.util.Map;

/**
 * A channel SDK's login result: the user on SUCCESS, else the result code and its message.
 */
public class LoginDataEntity {

    /**
     * Every constructor sets result; the field has no setter.
     */
    private int result;
    private String msg = "";
    private String userID = "";
    private String token = "";
    private String tokenSecret = "";
    private String accountName = "";
    private String email = "";
    /**
     * No constructor sets extInfo, so getExtInfo returns null.
     */
    private Map<String, Object> extInfo;

    public LoginDataEntity(int result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    /**
     * Channels without a token secret come here, and the secret is stored as "".
     */
    public LoginDataEntity(String userID, String token, String accountName, String email) {
        this(userID, token, "", accountName, email);
    }

    public LoginDataEntity(String userID, String token, String tokenSecret, String accountName, String email) {
        this.result = ResultDefine.SUCCESS;
        this.userID = userID;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.accountName = accountName;
        this.email = email;
    }

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getUserID() {
        return userID;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getEmail() {
        return email;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }
}
