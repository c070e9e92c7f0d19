/*
 * Keeps one static listener for each kind of result and makes the SDK's HTTP calls. A register
 * method replaces the held listener. A Close method logs the result and passes it on, or drops it
 * when no listener is set. doGet and doPost both go through request, which returns "" on any
 * IOException; HttpDataEntity turns that "" into code -1. getOrder runs on its own thread, while
 * checkOrder blocks its caller.
 */
package com.calrevia.sdkbase;

import com.calrevia.sdkbase.define.CalreviaListener.BindListener;
import com.calrevia.sdkbase.define.CalreviaListener.GetOrderListener;
import com.calrevia.sdkbase.define.CalreviaListener.LogOffListener;
import com.calrevia.sdkbase.define.CalreviaListener.LoginListener;
import com.calrevia.sdkbase.define.CalreviaListener.PurchaseListener;
import com.calrevia.sdkbase.define.CalreviaListener.ResultDefine;
import com.calrevia.sdkbase.define.CalreviaListener.SkusListListener;
import com.calrevia.sdkbase.define.CalreviaListener.SwitchListener;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.util.JoyLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the game's callbacks and makes the SDK's server requests. The Close methods hand a result
 * to the registered callback, on whatever thread they are called from.
 */
public class Calrevia {

    /**
     * These are single slots: a later register replaces the earlier listener, and registering null
     * stops delivery.
     */
    private static LoginListener loginListener;
    private static BindListener bindListener;
    private static SwitchListener switchListener;
    private static PurchaseListener purchaseListener;
    private static SkusListListener skusListListener;
    private static LogOffListener logOffListener;

    public static void registerLoginCallback(LoginListener listener) {
        loginListener = listener;
    }

    public static void registerBindCallback(BindListener listener) {
        bindListener = listener;
    }

    public static void registerSwitchCallback(SwitchListener listener) {
        switchListener = listener;
    }

    public static void registerPurchaseCallback(PurchaseListener listener) {
        purchaseListener = listener;
    }

    public static void registerSetSkusListCallback(SkusListListener listener) {
        skusListListener = listener;
    }

    public static void registerLogOffListener(LogOffListener listener) {
        logOffListener = listener;
    }

    /**
     * The result is not stored, so a listener registered after this call never receives it.
     */
    public static void loginClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "loginClose:" + result);
        if (loginListener != null) {
            loginListener.onComplete(result, msg);
        }
    }

    public static void bindClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "bindClose:" + result);
        if (bindListener != null) {
            bindListener.onComplete(result, msg);
        }
    }

    public static void switchClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "switchClose:" + result);
        if (switchListener != null) {
            switchListener.onComplete(result, msg);
        }
    }

    public static void purchaseClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "purchaseClose:" + result);
        if (purchaseListener != null) {
            purchaseListener.onComplete(result, msg);
        }
    }

    public static void SetSkusListClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "SetSkusListClose:" + result);
        if (skusListListener != null) {
            skusListListener.onComplete(result, msg);
        }
    }

    public static void logOffClose(int result, String msg) {
        JoyLogger.i(Calrevia.class, "logOffClose:" + result);
        if (logOffListener != null) {
            logOffListener.onComplete(result, msg);
        }
    }

    /**
     * Returns the response text, or "" when the server can't be reached.
     */
    public static String doGet(String url) {
        return request(url, null);
    }

    /**
     * Posts the body as JSON, with the game code, package code and token added. Returns the
     * response text, or "" when the server can't be reached.
     */
    public static String doPost(String url, Map<String, Object> bodyMap) {
        // The caller's entries go in first. game_code, package_code and token are then put from
        // CalreviaConf, so they overwrite any bodyMap entries with those keys.
        JSONObject body = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : bodyMap.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
            body.put("game_code", CalreviaConf.getInstance().getGameCode());
            body.put("package_code", CalreviaConf.getInstance().getPackageCode());
            body.put("token", CalreviaConf.getInstance().getToken());
        } catch (JSONException e) {
            JoyLogger.e(Calrevia.class, "doPost() body error", e);
        }
        return request(url, body.toString());
    }

    private static String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each have their own 10-second limit.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A null body leaves HttpURLConnection on its default GET. Any body turns the request
            // into a JSON POST.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an HTTP error status, getInputStream throws IOException, so that answer also
            // comes back as "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                }
                // The bytes are decoded only after the whole body is read, so a UTF-8 character
                // split across two 4096-byte reads stays intact.
                return result.toString("UTF-8");
            }
        } catch (IOException e) {
            JoyLogger.e(Calrevia.class, "request error:" + url, e);
            // "" is the unreachable-server marker that HttpDataEntity turns into code -1.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates an order on the server on a worker thread. The listener gets SUCCESS with the order
     * id, or ERROR with the server's message.
     */
    public static void getOrder(final Map<String, Object> info, final GetOrderListener listener) {
        // The listener runs on this worker thread, not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = CalreviaConf.getInstance().getUrlDefine().getOrderUrl();
                HttpDataEntity data = new HttpDataEntity(doPost(url, info));
                // The server's data field arrives through optString as JSON text. For example,
                // {"code":200,"data":{"order_id":"A1"}} gives the data text {"order_id":"A1"}, and
                // the listener receives SUCCESS with "A1".
                if (data.getCode() == 200) {
                    try {
                        listener.onComplete(ResultDefine.SUCCESS,
                                new JSONObject(data.getData()).getString("order_id"));
                        return;
                    } catch (JSONException e) {
                        JoyLogger.e(Calrevia.class, "getOrder() no order_id", e);
                    }
                }
                // This line is reached on a code other than 200 or on a missing order_id. After an
                // unreachable server, the message is the localized network-error text.
                listener.onComplete(ResultDefine.ERROR, data.getMessage());
            }
        }).start();
    }

    /**
     * Blocking: asks the server to verify a store receipt.
     */
    public static HttpDataEntity checkOrder(String payType, String receipt, String signature) {
        // doPost adds its three keys to these three. Android refuses network I/O on the main
        // thread, so this call belongs on a worker thread.
        Map<String, Object> body = new HashMap<>();
        body.put("pay_type", payType);
        body.put("receipt", receipt);
        body.put("signature", signature);
        String url = CalreviaConf.getInstance().getUrlDefine().verifyPurchaseUrl();
        return new HttpDataEntity(doPost(url, body));
    }
}
