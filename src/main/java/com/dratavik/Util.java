/*
 * Static helpers shared by the app's screens: a per-install id and an app-info query suffix for
 * backend calls, network and time checks, opening web and store pages through ACTION_VIEW intents,
 * analytics events, a blocking text download, and a reflection step that lets a dialog stay open
 * after a button click. The class itself keeps no state; the id lives in the "usrinfo"
 * preferences. keepDialog and dismissDialog work as a pair: a handler that kept a dialog must
 * later close it through dismissDialog, since a plain dismiss then does nothing.
 */
package com.dratavik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.dratavik.http.WlwxAppConfig;
import com.dratavik.ui.SendMail;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Util {
    private static final String TAG = "Util";
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * One id per install, made on first use and kept in the "usrinfo" preferences.
     */
    public static String getMyUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
        String uuid = sp.getString("my_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so a second call right after reads the saved id instead
            // of making another one.
            sp.edit().putString("my_uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * "&name=value" pairs about the app, appended to backend calls.
     */
    public static String getAppInfo(Context context) {
        // Stays 0 when the package lookup fails, so the suffix still forms, ending in
        // "&version=0&lang=..".
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The suffix starts with "&", so callers append it after a query that already has a first
        // parameter.
        return "&app=" + WlwxAppConfig.app + "&pkg=" + context.getPackageName() + "&version=" + versionCode
                + "&lang=" + Locale.getDefault().getLanguage();
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * UTC text "yyyy-MM-dd HH:mm:ss" to the same text in local time. Text that does not parse is
     * returned as it is.
     */
    public static String UTCtoLocalTime(String utcTime) {
        try {
            // Locale.US keeps the digits and separators in the fixed format whatever the device
            // language is.
            SimpleDateFormat utc = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            // Only the parser is set to UTC; the formatter below keeps the device's default zone,
            // which is what makes the output local. In a UTC+8 zone, 00:00:00 UTC prints as
            // 08:00:00.
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utc.parse(utcTime);
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
        } catch (Exception e) {
            // Null or malformed input comes back unchanged, so null stays null.
            return utcTime;
        }
    }

    /**
     * True once the local time "yyyy-MM-dd HH:mm:ss" has passed.
     */
    public static boolean checkExpire(String localTime) {
        try {
            // Parsed in the default zone, which matches the local text that UTCtoLocalTime
            // produces.
            Date date = new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(localTime);
            return date.getTime() < System.currentTimeMillis();
        } catch (Exception e) {
            // Text that does not parse counts as not expired.
            return false;
        }
    }

    public static void openKefu(Context context, String url) {
        showWebPage(context, url);
    }

    public static void showWebPage(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a context that is not an Activity, such as the application, start the
            // page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing handler for the address is logged, not thrown, so callers need no guard.
            Log.e(TAG, "showWebPage " + url + " : " + e.getMessage());
        }
    }

    /**
     * Opens this package's store page.
     */
    public static void rateNow(Context context) {
        showWebPage(context, "market://details?id=" + context.getPackageName());
    }

    public static void rateApp(Context context) {
        rateNow(context);
    }

    public static void feedBack(Context context) {
        new SendMail().sendMail(context);
    }

    public static void statistics(Context context, String event, String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        MobclickAgent.onEvent(context, event, map);
    }

    /**
     * The text at the address, or null on any failure.
     */
    public static String getTextFromUrlAndSave2AppData(String url) {
        try {
            // Blocking network call: on the main thread Android throws
            // NetworkOnMainThreadException, which the catch below turns into null.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getTextFromUrl " + url + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * A dialog button always closes its dialog after the click. Marking the dialog as not shown
     * makes that close do nothing, so a failed input check leaves the dialog open.
     */
    public static void keepDialog(DialogInterface dialog) {
        setShowing(dialog, false);
    }

    public static void dismissDialog(DialogInterface dialog) {
        // Restores the showing flag first, so the dismiss below closes a dialog that keepDialog
        // marked as not shown.
        setShowing(dialog, true);
        dialog.dismiss();
    }

    private static void setShowing(DialogInterface dialog, boolean showing) {
        try {
            // mShowing is a private field of android.app.Dialog; if it cannot be set, the failure
            // is only printed and the dialog closes as usual.
            Field field = android.app.Dialog.class.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
