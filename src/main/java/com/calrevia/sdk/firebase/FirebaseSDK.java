/*
 * Routes string commands from the host SDK into Google and Apple sign-in flows built on Firebase
 * Auth and Google Identity, and turns each outcome into a LoginDataEntity for the host. init
 * registers the command names, and onActivityCreate reads the web client id and builds
 * signInClient. The first sendStringData call sets up Firebase, and each call then dispatches by
 * name. The Google flow runs googleLogin, then an intent sender launched with RC_LOGIN, then
 * onActivityResult, then firebaseAuthWithGoogle. The Apple flow either resumes a pending Firebase
 * result or starts a new provider activity. clientId, signInClient and mAuth are the state shared
 * across these steps.
 */
package com.calrevia.sdk.firebase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FederatedAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.calrevia.sdkbase.define.AbstractActivity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.LoginDataEntity;
import com.calrevia.sdkbase.util.JoyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class bridges Firebase Auth and Google Identity sign-in to the Calrevia SDK function
 * interface. Every login path reports its outcome through joyCallback.loginCallback.
 */
public class FirebaseSDK extends AbstractActivity {

    /**
     * Command names matched exactly and case-sensitively against channel_function in
     * sendStringData.
     */
    private static final String GOOGLE_PLAY_GAMES_LOGIN = "google_play_games_login";
    private static final String GOOGLE_LOGIN = "google_login";
    private static final String GOOGLE_LOGOUT = "google_logout";
    private static final String APPLE_LOGIN = "apple_login";
    /**
     * Stays empty until onActivityCreate loads the default_web_client_id resource; it is passed as
     * the server client id to both Google sign-in requests.
     */
    private String clientId ="";


    /**
     * The superclass init runs before the names are added to the inherited functionList.
     */
    @Override
    public void init(String configStr, CalreviaListener.SDKFuncListener callback) {
        super.init(configStr, callback);
        writeLog("init");
        //这里注册支持的方法
        functionList.add(GOOGLE_LOGIN);
        functionList.add(GOOGLE_LOGOUT);
        functionList.add(APPLE_LOGIN);
    }

    /**
     * Must run before any Google flow: signInClient is null until this method sets it, and
     * googleLogin and onActivityResult both dereference it. An empty client id is only logged; the
     * method carries on.
     */
    @Override
    public void onActivityCreate(Context context) {
        writeLog(" onActivityCreate");
        clientId = context.getString(R.string.default_web_client_id);
        signInClient = Identity.getSignInClient(context);
        if("".equals(clientId)){
            JoyLogger.e(FirebaseSDK.class,"default_web_client_id is null~!");
        }
    }

    /**
     * No byte commands are supported, so every call only writes an error and triggers no callback.
     */
    @Override
    public void sendBytesData(Activity activity, String channel_function, byte[] datas) {
        writeError("sendBytesData type："+channel_function +"is not defined");
    }

    /**
     * Built in onActivityCreate; it both launches Google sign-in and decodes the returned intent
     * in onActivityResult, so both steps use the same instance.
     */
    private SignInClient signInClient;
    /**
     * Created on the first sendStringData call; the Apple and Google credential paths read it
     * afterwards.
     */
    private FirebaseAuth mAuth;

    // 用于处理登录返回的 requestCode
    private static final int RC_LOGIN = 9001;

    /**
     * SDK 扩展的 func 获取的接口 统一接口 下面的 channel_function 都走这个方法，方便统一管理
     */
    @Override
    public void sendStringData(Activity activity, String channel_function, String data) {
        // Firebase is set up on the first command, using the activity as the context; later calls
        // reuse mAuth.
        if(mAuth==null) {
            // getInstance throws IllegalStateException when the default FirebaseApp has not been
            // initialized, so the catch initializes it before FirebaseAuth is requested.
            try {
                FirebaseApp.getInstance();
            }catch (IllegalStateException e){
                JoyLogger.e(FirebaseSDK.class,"onActivityCreate()",e);
                FirebaseApp.initializeApp(activity);
            }
            mAuth = FirebaseAuth.getInstance();
        }

        // Unknown names only write an error and never reach loginCallback, so the host gets no
        // login result for them.
        if (channel_function.equals(GOOGLE_PLAY_GAMES_LOGIN)) {
            googlePlayGamesLogin(activity);
        } else if (channel_function.equals(GOOGLE_LOGIN)) {
            // Before sign-in starts, logout runs, which only checks and logs the current sign-in
            // state.
            logout(activity);
            googleLogin(activity);
        }else if (channel_function.equals(GOOGLE_LOGOUT)) {
            logout(activity);
        }else if (channel_function.equals(APPLE_LOGIN)) {
            signInWithApple(activity);
        } else {
            writeError("sendStringData type："+channel_function +"is not defined");
        }
    }

    /**
     * Only writes a log line here; no sign-in is started and no callback is made.
     */
    private void googlePlayGamesLogin(Activity activity) {
        writeLog("start googlePlayGamesLogin");
    }

    /**
     * Requests a Google ID token for clientId through One Tap;
     * setFilterByAuthorizedAccounts(false) also offers accounts that have not signed in to this
     * app before. Listeners are scoped to the activity, so the Tasks API removes them when the
     * activity stops.
     */
    private void googleOneTapLogin(Activity activity) {
        BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        .setServerClientId(clientId)
                        .setFilterByAuthorizedAccounts(false)
                        .build())
                .build();
        signInClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            // The chosen account comes back through onActivityResult under
                            // RC_LOGIN. If the UI cannot be launched, the host instead gets ERROR
                            // with an empty message.
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), RC_LOGIN, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            JoyLogger.e(FirebaseSDK.class,"Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                            joyCallback.loginCallback(loginDataEntity);
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        JoyLogger.e(FirebaseSDK.class,"onFailure",e);
                        LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                        joyCallback.loginCallback(loginDataEntity);
                    }
                });
    }

    private void googleLogin(Activity activity)  {
        writeLog("start googleLogin");
        // Builds the standard Google sign-in intent for clientId. Unlike the One Tap path, these
        // listeners are not tied to the activity.
        GetSignInIntentRequest request = GetSignInIntentRequest.builder()
                .setServerClientId(clientId)
                .build();
        signInClient.getSignInIntent(request)
                .addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                    @Override
                    public void onSuccess(PendingIntent pendingIntent) {
                        try {
                            // Uses the same RC_LOGIN code as One Tap, so onActivityResult decodes
                            // both flows the same way.
                            activity.startIntentSenderForResult(
                                    pendingIntent.getIntentSender(), RC_LOGIN, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            JoyLogger.e(FirebaseSDK.class,"Couldn't start One Tap UI: " + e.getLocalizedMessage());
                            LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                            joyCallback.loginCallback(loginDataEntity);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        JoyLogger.e(FirebaseSDK.class,"onFailure", e);
                        LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                        joyCallback.loginCallback(loginDataEntity);
                    }
                });
    }


    /**
     * Only reads the Google sign-in state and logs when no account is found; no sign-out call is
     * made in this method.
     */
    private void logout(Activity activity) {
        writeLog("start logout");
        if (!isSignedIn(activity)) {
            writeLog(" logout() called, but was not signed in");
        }
    }

    /**
     * True when GoogleSignIn still holds a last signed-in account for this app.
     */
    private boolean isSignedIn(Activity activity) {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    private void signInWithApple(Activity activity) {
        writeLog("start signInWithApple");
        // Firebase provider id for Sign in with Apple; the email and name scopes are requested so
        // the profile can carry them.
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
        List<String> scopes = new ArrayList<>();
        scopes.add("email");
        scopes.add("name");
        provider.setScopes(scopes);

        // Firebase returns a task here when an earlier provider sign-in is still in flight, so
        // that result is awaited instead of opening a second sign-in.
        Task<AuthResult> pending = mAuth.getPendingAuthResult();
        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    // User is signed in.
                    writeLog("checkPending:onSuccess:" + authResult);

                    String idToken = authResult.getAdditionalUserInfo().getProfile().get("sub").toString();
                    String mail = authResult.getUser().getEmail();

                    LoginDataEntity loginDataEntity = new LoginDataEntity(idToken, "", mail,mail);
                    joyCallback.loginCallback(loginDataEntity);
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Authentication error.
                            writeLog("checkPending:onFailure" + e);
                            LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, e.getMessage());
                            joyCallback.loginCallback(loginDataEntity);

                        }
                    }).addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            writeLog("apple login cancel");
                            // CANCER is the result code the host receives for a cancelled login.
                            LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.CANCER, "");
                            joyCallback.loginCallback(loginDataEntity);
                        }
                    });
        } else {
            writeLog("pending: null");
            startAppleSignIn(activity,provider.build());
        }
    }

    private void startAppleSignIn(Activity activity, FederatedAuthProvider authProvider) {
                // Opens the Apple web sign-in flow through Firebase; the success, failure and
                // cancel listeners below each report once to the host.
                mAuth
                        .startActivityForSignInWithProvider(activity,authProvider)
                        .addOnSuccessListener(
                                new OnSuccessListener<AuthResult>() {
                                    @Override
                                    public void onSuccess(AuthResult authResult) {
                                        String idToken = authResult.getAdditionalUserInfo().getProfile().get("sub").toString();
                                        String mail = authResult.getUser().getEmail();
                                        // The signed-in user's Firebase ID token, requested
                                        // without forcing a refresh, goes into the second field of
                                        // the entity.
                                        String nonce = authResult.getUser().getIdToken(false).getResult().getToken();
                                        if(mail==null||"".equals(mail)){
                                            Object o = authResult.getAdditionalUserInfo().getProfile().get("email");
                                            if(o!=null){
                                                mail = o.toString();
                                            }
                                        }
                                        // A null token is sent as an empty string so the entity
                                        // never carries null in that field.
                                        if(nonce==null){
                                            nonce = "";
                                        }
                                        LoginDataEntity loginDataEntity = new LoginDataEntity(idToken, nonce, mail,mail);
                                        joyCallback.loginCallback(loginDataEntity);
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Authentication error.
                                        writeError("apple login error:"+e.getMessage());
                                        LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, e.getMessage());
                                        joyCallback.loginCallback(loginDataEntity);
                                    }
                                })
                        .addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                writeLog("apple login cancel");
                                LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.CANCER, "");
                                joyCallback.loginCallback(loginDataEntity);
                            }
                        });
    }

    @Override
    public String getSDKConfig(String channel_key, String jsonString) {
        // No config keys are supported; each call writes an error and returns an empty string.
        writeError("getSDKConfig type："+channel_key +"is not defined");
        return "";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        writeLog(" onActivityResult requestCode:"+requestCode +" resultCode:"+resultCode + " data:"+data);
        // Only RC_LOGIN is handled, and other request codes are ignored. resultCode is not
        // checked; instead getSignInCredentialFromIntent throws ApiException when the user cancels
        // or sign-in fails, and that case is reported as ERROR.
        switch (requestCode) {
            case RC_LOGIN:
                try {
                    SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    // A credential without a Google ID token cannot be exchanged with Firebase, so
                    // the host gets ERROR with an empty message.
                    if (idToken != null) {
                        firebaseAuthWithGoogle(activity,idToken);
                    } else {
                        JoyLogger.e(FirebaseSDK.class,"onActivityResult idToken is null");
                        LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                        joyCallback.loginCallback(loginDataEntity);
                    }
                } catch (ApiException e) {
                    JoyLogger.e(FirebaseSDK.class,e.getLocalizedMessage(), e);
                    LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.ERROR, "");
                    joyCallback.loginCallback(loginDataEntity);
                }
                break;
        }
    }

    /**
     * Exchanges a Play Games server auth code for a Firebase credential. On success the entity is
     * (profile "playerId", the auth code, profile "displayName", user email). On failure the host
     * gets CANCER with an empty message.
     */
    private void firebaseAuthWithPlayGames(Activity activity,String serverAuthCode) {
        writeLog("start firebaseAuthWithPlayGames");
        AuthCredential authCredential =  PlayGamesAuthProvider.getCredential(serverAuthCode);
        mAuth.signInWithCredential(authCredential)
                .addOnCompleteListener(activity,new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                AuthResult authResult = task.getResult();
                                JoyLogger.i(FirebaseSDK.class,"signInWithCredential:success："+authResult.getAdditionalUserInfo().getProfile());
                                String idToken = authResult.getAdditionalUserInfo().getProfile().get("playerId").toString();
                                String mail = authResult.getUser().getEmail();

                                String userName = authResult.getAdditionalUserInfo().getProfile().get("displayName").toString();

                                LoginDataEntity loginDataEntity = new LoginDataEntity(idToken, serverAuthCode, userName,mail);
                                joyCallback.loginCallback(loginDataEntity);
                            } else {
                                JoyLogger.e(FirebaseSDK.class,"signInWithCredential:failure"+task.getException());
                                LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.CANCER, "");
                                joyCallback.loginCallback(loginDataEntity);
                            }
                        }
                });
    }

    private void firebaseAuthWithGoogle(Activity activity,String idToken) {
        writeLog("start firebaseAuthWithGoogle");
        // Builds the Firebase credential from the Google ID token alone; no access token is
        // passed.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity,new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                JoyLogger.i(FirebaseSDK.class,"signInWithCredential:success");
                                AuthResult authResult = task.getResult();
                                // The "sub" claim of the Google profile becomes the user id, and
                                // the raw Google ID token is passed back as the second field.
                                String uid = authResult.getAdditionalUserInfo().getProfile().get("sub").toString();
                                String mail = authResult.getUser().getEmail();

                                // Joins the name parts: "Ada" and "Lovelace" give "Ada Lovelace",
                                // only "Lovelace" gives " Lovelace" with a leading space, and
                                // neither gives "".
                                StringBuilder userName = new StringBuilder();
                                Object givenName = authResult.getAdditionalUserInfo().getProfile().get("given_name");
                                Object familyName = authResult.getAdditionalUserInfo().getProfile().get("family_name");
                                if(givenName!=null){
                                    userName.append(givenName.toString());
                                }
                                if(familyName!=null){
                                    userName.append(" ").append(familyName.toString());
                                }

                                LoginDataEntity loginDataEntity = new LoginDataEntity(uid, idToken, userName.toString(),mail);
                                joyCallback.loginCallback(loginDataEntity);
                            } else {
                                // A failed Firebase sign-in is reported with the CANCER code and
                                // an empty message, the same as a user cancellation.
                                JoyLogger.e(FirebaseSDK.class,"signInWithCredential:failure"+task.getException());
                                LoginDataEntity loginDataEntity = new LoginDataEntity(CalreviaListener.ResultDefine.CANCER, "");
                                joyCallback.loginCallback(loginDataEntity);
                            }
                        }
                });
    }

}
