/*
 * Gathers device values (advertising id, a per-install id, network type, operator, build and
 * screen facts, Android ID, language), checks whether a package is installed, and writes byte
 * arrays into the external cache. Most methods are stateless reads of platform APIs. The
 * per-install id is kept in the "deviceInfo" preferences table through SharedPreferencesUtils. The
 * advertising id is the only value delivered asynchronously: it lands in CalreviaConf some time
 * after getGoogleADID returns, so readers must not expect it right away.
 */
package com.calrevia.sdkbase.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calrevia.sdkbase.CalreviaConf;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Device values sent with every login, and the file and package helpers of the shares.
 */
public class DevicesUtils {

    /**
     * Preferences file that holds the per-install id; SharedPreferencesUtils opens it as a private
     * preferences file of this name.
     */
    private static final String TABLE_NAME = "deviceInfo";
    private static final String UUID_KEY = "uuid";

    /**
     * The advertising id can't be read on the main thread, so it is fetched on a worker thread and
     * handed to CalreviaConf when it arrives.
     */
    public static void getGoogleADID(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks while it asks Google Play services, which is why
                    // this runs on the thread started above.
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                    CalreviaConf.getInstance().setGoogleADID(id);
                } catch (Exception e) {
                    // Any failure, including a missing Play services, is only logged, and
                    // setGoogleADID is then never called for this attempt.
                    JoyLogger.e(DevicesUtils.class, "getGoogleADID()", e);
                }
            }
        }).start();
    }

    /**
     * Made once and kept, so a guest keeps the same id on this device.
     */
    public static String getUUID(Context context) {
        String uuid = SharedPreferencesUtils.readString(context, TABLE_NAME, UUID_KEY);
        // readString returns "" for a missing key, so an empty value means no id was stored yet; a
        // stored id is returned as is on later calls.
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            // Stored with apply, so the same process reads the new id back at once even before it
            // reaches disk.
            SharedPreferencesUtils.writeString(context, TABLE_NAME, UUID_KEY, uuid);
        }
        return uuid;
    }

    public static String getNetworkState(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network are both reported as "none" by the check
        // below.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Types other than Wi-Fi and mobile fall back to the platform's type name rather than a
        // fixed word.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : info.getTypeName();
    }

    public static String getOperatorName(Context context) {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Resource metrics can leave out system bars, so this may be smaller than getRealRatio; a
        // 1080 by 2340 screen reads as "1080x2340".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getRealRatio(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics fills in the full physical display size, including areas taken by system
        // decorations.
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean checkApkExist(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra info; only the lookup's success matters, and an unknown
            // package throws NameNotFoundException, which gives false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Uri saveFileToExtCache(Context context, String fileName, byte[] datas) {
        // Shares use this overload, which always asks the media scanner to index the file.
        return saveFileToExtCache(context, fileName, datas, true);
    }

    /**
     * Writes the file into the external cache folder. With scan, the media scanner is told of it
     * so other apps can see it. Returns null when the file can't be written.
     */
    public static Uri saveFileToExtCache(Context context, String fileName, byte[] datas, boolean scan) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            JoyLogger.e(DevicesUtils.class, "saveFileToExtCache() no external cache dir");
            return null;
        }
        // A file of the same name in the cache folder is overwritten, since FileOutputStream
        // truncates by default.
        File file = new File(dir, fileName);
        // Try-with-resources closes the stream before the scan and the Uri below, so both see the
        // whole file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(datas);
        } catch (IOException e) {
            JoyLogger.e(DevicesUtils.class, "saveFileToExtCache()", e);
            return null;
        }
        if (scan) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
        return Uri.fromFile(file);
    }
}
