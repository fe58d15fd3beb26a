/*
 * Checks what WlwxMain does on start: the tab titles, the device account it registers and logs in,
 * the config it fetches and the expiry it shows, and, apart from start, login, config retry and
 * the update check. Two tests point the app at an HttpServer of their own through serveOwn, which
 * records each request so a test can read its query and body. The other tests use the backend of
 * AppTestBase. stopOwn stops that server after each test.
 */
package com.dratavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxLogin;
import com.google.android.material.tabs.TabLayout;
import com.yylandroid.openvpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest extends AppTestBase {

    @Test
    public void startRegistersDeviceFetchesNewerConfigAndShowsExpiry() {
        WlwxMain main = startMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // Four tabs in this order.
        assertEquals(Arrays.asList("连接", "购买", "账号", "关于"), titles);

        // The device account registered with its own id and logged in.
        assertTrue(UserInfo.hasRegister);
        // The account name is the device UUID and the password the MD5 of that name, both set
        // without user input.
        assertEquals(Util.getMyUUID(main), UserInfo.name);
        assertEquals(UserInfo.getMD5(UserInfo.name), UserInfo.psd);

        // The backend's cfgVersion 1.1 is above the bundled 1.0, so its config replaces the lines:
        // only CN lines without a game name stay.
        waitFor(() -> WlwxAppConfig.getCfgVersion() == 1.1f);
        List<String> lines = new ArrayList<>();
        // The names are sorted before comparing, so the check does not depend on the priority
        // order of the list.
        for (WlwxAppConfig.RegionItem item : VpnConfig.regionItems) {
            lines.add(item.region_name_en);
        }
        lines.sort(null);
        assertEquals(Arrays.asList("Express Shenzhen", "Free Shanghai", "Unlimited Guangzhou", "VIP Beijing"), lines);

        TextView time = main.findViewById(R.id.wlwx_wpn_time);
        // A new account starts expired: the backend hands out no time.
        assertTrue(Util.checkExpire(Util.UTCtoLocalTime(UserInfo.expirationdate)));
        // The local form of the expiry, followed by the expire word in parentheses.
        assertEquals(Util.UTCtoLocalTime(UserInfo.expirationdate) + "(" + str(R.string.expire) + ")",
                time.getText().toString());
        // latestVersion equals the app's versionCode: no update dialog.
        assertNull(dialog());
    }

    /** Requests that reached serveOwn's server: "path?query | body". */
    private final List<String> requests = new ArrayList<>();
    /**
     * Server of serveOwn; null in tests that do not call it.
     */
    private HttpServer own;

    @After
    public void stopOwn() {
        // A delay of 0 stops the server without waiting for open exchanges.
        if (own != null) own.stop(0);
    }

    /**
     * Points the app at a server of this test's own, which records each request and gives the
     * replies in turn, the last one again and again; a reply starting "500 " is a server error.
     */
    private void serveOwn(String... replies) throws Exception {
        // Port 0 takes any free local port, and the real port is read back for the URL below.
        own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", ex -> {
            String reply;
            // The handler runs on the server's thread while the test reads requests, so the add
            // and the reply choice share one lock. With two replies, request 1 gets replies[0],
            // request 2 replies[1], and request 3 replies[min(3, 2) - 1] = replies[1] again.
            synchronized (requests) {
                requests.add(ex.getRequestURI() + " | " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                reply = replies[Math.min(requests.size(), replies.length) - 1];
            }
            // "500 {...}" is sent with status 500 and the body "{...}", its four-character prefix
            // cut off.
            int code = reply.startsWith("500 ") ? 500 : 200;
            byte[] out = reply.substring(code == 500 ? 4 : 0).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        own.start();
        // The address goes both into Config.urlFromNet and into the saved last_url preference.
        Config.urlFromNet = "http://127.0.0.1:" + own.getAddress().getPort() + "/yyl/public/conf/";
        RuntimeEnvironment.getApplication().getSharedPreferences("usrinfo", 0).edit()
                .putString("last_url", Config.urlFromNet).commit();
    }

    @Test
    public void loginSendsThePasswordInTheBodyOnly() throws Exception {
        serveOwn("{\"result\":true,\"message\":\"ok\"}");
        UserInfo.hasInit = UserInfo.hasRegister = true;
        // The "+" must reach the server encoded as %2B, since form decoding would read a bare "+"
        // as a space.
        new WlwxLogin(Robolectric.setupActivity(Activity.class)).StartLogin(null, "me@mail.test", "pass+word");
        waitFor(() -> WlwxLogin.login);
        String[] login = requests.get(0).split(" \\| ");
        // The query carries the encoded user name and nothing of the password; the body carries
        // the password alone.
        assertTrue(login[0], login[0].contains("/login?username=me%40mail.test") && !login[0].contains("pass"));
        assertEquals("password=pass%2Bword", login[1]);
    }

    @Test
    public void configRetriesOnceAFailureAndSortsLinesByPriorityInServerOrder() throws Exception {
        // %<s reuses the previous argument, so each line gets one name in both name fields; the
        // second %s adds an optional type.
        String line = "{\"region_name\":\"%s\",\"region_name_en\":\"%<s\",\"country\":\"CN\",\"ip\":\"127.0.0.9\",\"region_code\":1%s}";
        // The first answer is a server error; the second is a config whose lines have the types
        // free, free, none and vip.
        serveOwn("500 {\"result\":false}", "{\"result\":true,\"notice\":\"n\",\"regions\":["
                + String.format(line, "A", ",\"type\":\"free\"") + "," + String.format(line, "B", ",\"type\":\"free\"") + ","
                + String.format(line, "C", "") + "," + String.format(line, "D", ",\"type\":\"vip\"") + "]}");
        new WlwxAppConfig(Robolectric.setupActivity(Activity.class)).getConfig(null);
        waitFor(() -> WlwxAppConfig.hasGetConfig);
        // The pause gives any further retry time to reach the server, so a count of two shows
        // exactly one retry.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(2, requests.size());
        List<String> lines = new ArrayList<>();
        for (WlwxAppConfig.RegionItem item : VpnConfig.regionItems) {
            lines.add(item.region_name_en);
        }
        // Highest priority first; equal ones keep the server's order; a line with no type is last.
        assertEquals(Arrays.asList("D", "A", "B", "C"), lines);
    }

    @Test
    public void newerLatestVersionShowsUpdateDialog() {
        // A latestVersion above the app's own makes the start show the update dialog.
        backend.config.put("latestVersion", "11");
        startMain();
        waitFor(() -> dialog() != null);
        assertTrue(dialog().isShowing());
        assertEquals("版本更新", org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString());
    }
}
