/*
 * Base for the app's Robolectric tests. Each test gets a fresh BackendServer on a free loopback
 * port, the saved last_url points the app at it, and the static UserInfo, VpnConfig,
 * WlwxAppConfig, WlwxLogin, VPN-type and Config fields are reset, so no test sees another's login
 * or config. The helpers start WlwxMain and drive it: waitFor runs the main looper until an
 * asynchronous answer has landed, dialog and tap work on the newest AlertDialog and its toasts,
 * nextStarted reads launched intents, and call talks to the backend directly. After each test the
 * activity is torn down before the backend stops.
 */
package com.dratavik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxLogin;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the backend stand-in on a free loopback port and points the app at it (usrinfo /
 * last_url) before WlwxMain is created; resets the app's static state between tests.
 */
public abstract class AppTestBase {
    protected BackendServer backend;
    protected ActivityController<WlwxMain> controller;
    protected String baseUrl;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer("stubs/backend/backend-data.tsv");
        // Port 0 lets the server pick a free port, which start returns; the path is the base that
        // app and test calls are built on.
        baseUrl = "http://127.0.0.1:" + backend.start(0) + "/yyl/public/conf/";
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity exists, so the first config load goes to the local server.
        app.getSharedPreferences("usrinfo", Context.MODE_PRIVATE).edit().putString("last_url", baseUrl).commit();
        // Static fields keep their values from one test to the next in the same JVM, so every
        // field the app may have changed is set back to its start value.
        UserInfo.hasInit = false;
        UserInfo.hasRegister = false;
        UserInfo.name = null;
        UserInfo.psd = "";
        UserInfo.group = "free";
        UserInfo.email = null;
        UserInfo.expirationdate = null;
        UserInfo.signed = false;
        UserInfo.rate = 1;
        UserInfo.rateEnable = 0;
        VpnConfig.regionItems = null;
        VpnConfig.selectItem = -1;
        VpnConfig.oldVideoSelectItem = -1;
        WlwxAppConfig.hasGetConfig = false;
        WlwxAppConfig.isGetingConfig = false;
        WlwxAppConfig.cfgVersion = 0f;
        WlwxAppConfig.qqKey = null;
        WlwxAppConfig.hasInvited = false;
        WlwxLogin.login = false;
        WlwxVpnStateFragment.mVpnType = VPNType.SS;
        // Clears the server address learned from the network and its retry count, so address
        // choice starts over.
        Config.urlFromNet = null;
        Config.urlTryCount = 0;
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            // No run may reach the built-in server list.
            org.junit.Assert.assertTrue(Config.getHttpServer(null).startsWith("http://127.0.0.1:"));
            // Runs the activity's pause, stop and destroy callbacks in that order, as leaving the
            // screen would.
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /** Starts WlwxMain as a launcher would; waits for the device account's login and the config. */
    protected WlwxMain startMain() {
        // setup runs the whole launch: create, start, post-create, resume and making the window
        // visible.
        controller = Robolectric.buildActivity(WlwxMain.class).setup();
        // All three must hold: the device account is logged in, its user data is loaded (expiry
        // set), and the config has been fetched.
        waitFor(() -> WlwxLogin.login && UserInfo.expirationdate != null && WlwxAppConfig.hasGetConfig);
        return controller.get();
    }

    /** Runs the main looper until the condition holds; loopj answers arrive there. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time, since the backend answers on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Delivers the callbacks posted so far; the short sleep then gives the HTTP threads
            // time to post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle, so work queued along with the answer that met the condition also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        // Robolectric's record of the most recently created dialog, so callers fetch it right
        // after the click that opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a dialog button and waits until the toast with this text shows. */
    protected static void tap(AlertDialog dialog, int which, String toast) {
        dialog.getButton(which).performClick();
        // Polls the newest toast's text; backend answers raise their toasts on the main looper,
        // which waitFor runs.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A dialog that a failed check kept stays on screen. */
    protected static boolean isOpen(AlertDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        // isShowing is false for a dialog kept through keepDialog, so attachment of its decor view
        // is what tells open from closed.
        return dialog.getWindow().getDecorView().isAttachedToWindow();
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next launched intent from Robolectric's queue, or null when none is left; each
        // call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls the backend stand-in as another client would. */
    protected JSONObject call(String pathAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + pathAndQuery).openConnection();
        // Sent as POST; the whole reply body is parsed as one JSON object.
        conn.setRequestMethod("POST");
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Installs an app with a launcher activity, as a phone has them. */
    protected static void installApp(String pkg, String label) {
        // Registers the package and a launcher activity with its intent filter, so queries for
        // launchable apps find it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = pkg;
        activity.applicationInfo = info.applicationInfo;
        pm.installPackage(info);
        pm.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    protected static void chooseApps(String pkgs) {
        // The preferences file and key the app reads for its chosen apps, as one
        // semicolon-separated list of packages.
        RuntimeEnvironment.getApplication().getSharedPreferences("saved_app_list", Context.MODE_PRIVATE)
                .edit().putString("selected_pkgs", pkgs).commit();
    }
}
