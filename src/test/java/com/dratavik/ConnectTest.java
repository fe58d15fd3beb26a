/*
 * Drives the connect tab of WlwxMain end to end under Robolectric: picking apps, choosing lines,
 * asking for VPN consent, connecting in both tunnel types and refusing lines the account may not
 * use. Each test starts the main screen, acts on its views, then hands the started intents back
 * through receiveResult, as the system would after a pick or consent screen. Account and line
 * state live in the static UserInfo and VpnConfig fields. setUser changes the backend's user and
 * waits until those fields match before a test goes on. lineIndex finds lines by English name, so
 * no test depends on the list order.
 */
package com.dratavik;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.yylandroid.openvpn.R;
import com.yylandroid.openvpn.api.ExternalOpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTestBase {

    /**
     * Reads the shown text of a TextView on the given activity by id, as a plain String that
     * assertEquals can compare.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Message text of the dialog that dialog() returns, read through its shadow.
     */
    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Sets the account's group and expiry on the backend; spaces become %20 so the query stays
     * valid, e.g. "2099-01-01 00:00:00" is sent as 2099-01-01%2000:00:00.
     */
    private void setUser(String group, String expiry) throws Exception {
        call("updateUserinfo?username=" + UserInfo.name + "&type=" + group + "&expiration_data="
                + expiry.replace(" ", "%20"));
        // refreshData makes the connect tab reload the user; the wait below then holds until both
        // static fields carry the new values, so later clicks see the changed account.
        WlwxMain.vpnStateFragment.refreshData(controller.get());
        waitFor(() -> group.equals(UserInfo.group) && UserInfo.expirationdate.equals(expiry));
    }

    /**
     * Position of a line in VpnConfig.regionItems by English name, used to set
     * VpnConfig.selectItem or to click a row.
     */
    private static int lineIndex(String nameEn) {
        for (int i = 0; i < VpnConfig.regionItems.size(); i++) {
            if (VpnConfig.regionItems.get(i).region_name_en.equals(nameEn)) return i;
        }
        // An absent name fails the test with that name as the message.
        throw new AssertionError(nameEn);
    }

    @Test
    public void appSelectListsFiltersTogglesSavesAndConnectTabShowsFirstApp() {
        installApp("com.example.maps", "Maps");
        installApp("com.example.mail", "Mail");
        installApp("com.example.chess", "Chess");
        // A second launcher entry of Maps: listed once.
        android.content.pm.ActivityInfo second = new android.content.pm.ActivityInfo();
        second.packageName = "com.example.maps";
        second.name = "com.example.maps.Second";
        second.applicationInfo = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent().setClassName("com.example.maps", "com.example.maps.Main"), 0)
                .activityInfo.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(second);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter makes the second entry appear in launcher queries too, so the list
        // has to merge it with the first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.example.maps", second.name), launcher);
        // Chess is stored as chosen before the main screen starts, so it should lead the list.
        chooseApps("com.example.chess");
        WlwxMain main = startMain();
        main.findViewById(R.id.wlwx_select_app_view).performClick();
        // The row click starts WlwxAppSelect; the test builds that screen from the same intent so
        // receiveResult below can match it.
        Intent pick = nextStarted();
        ActivityController<WlwxAppSelect> selectScreen = Robolectric.buildActivity(WlwxAppSelect.class, pick).setup();
        WlwxAppSelect select = selectScreen.get();
        ListView list = select.findViewById(R.id.app_list);
        // The adapter is only set once the app list has loaded, which can come after setup.
        waitFor(() -> list.getAdapter() != null);
        // Not this app, no duplicates, chosen ones first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Chess", ((AppInfo) list.getAdapter().getItem(0)).appName);

        ((EditText) select.findViewById(R.id.search_box)).setText("MA");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 is chosen by a tap, and the switch of row 0 is then turned on directly, so two
        // apps are chosen in two ways.
        list.performItemClick(null, 1, 1);
        AppInfo tapped = (AppInfo) list.getAdapter().getItem(1);
        com.rey.material.widget.Switch toggle =
                list.getAdapter().getView(0, null, list).findViewById(R.id.switch_button);
        toggle.setChecked(true);
        // By the time pause returns, the chosen list is in the preferences read below.
        select.findViewById(R.id.wlwx_app_back).performClick();
        selectScreen.pause();

        // The stored value holds package names joined by ";".
        String saved = select.getSharedPreferences("saved_app_list", Context.MODE_PRIVATE).getString("selected_pkgs", "");
        // Chess, hidden by the search, stays chosen.
        assertEquals(3, saved.split(";").length);
        assertTrue(saved.contains(tapped.pkgName) && saved.contains("com.example.chess"));
        // Even a cancelled result refreshes the app row, which shows the first chosen app.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("Chess", text(main, R.id.wlwx_choosed_app_text));
    }

    @Test
    public void ssConnectAsksForAppAndConsentConnectsNoLimitLineAndDisconnects() {
        // No app is chosen yet, so the first connect tap shows the choose-app dialog instead of
        // connecting.
        installApp("com.example.maps", "Maps");
        WlwxMain main = startMain();
        main.findViewById(R.id.wlwx_connect_button).performClick();
        assertEquals(str(R.string.toast_choose_a_app), message());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        Intent pick = nextStarted();
        assertEquals(WlwxAppSelect.class.getName(), pick.getComponent().getClassName());
        // Maps is stored as chosen before the pick result comes back, as WlwxAppSelect would leave
        // it.
        chooseApps("com.example.maps");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        // A new account starts expired, so the app picked the no_limit line, which is open to it.
        assertEquals("Unlimited Guangzhou", text(main, R.id.wlwx_choosed_vpn_text));
        main.findViewById(R.id.wlwx_connect_button).performClick();
        // The consent intent is started after the tap returns, so the test waits for it before
        // taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent consent = nextStarted();
        assertEquals(str(R.string.wlwx_connecting), text(main, R.id.wlwx_connect_text));
        // The user declines the VPN consent screen; the next tap asks again.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        waitFor(() -> str(R.string.wlwx_connect).equals(text(main, R.id.wlwx_connect_text)));
        main.findViewById(R.id.wlwx_connect_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        consent = nextStarted();
        // The user agrees on the VPN consent screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        waitFor(() -> str(R.string.wlwx_connected).equals(text(main, R.id.wlwx_connect_text)));
        // A successful connect also starts ConnectReport.
        assertEquals(ConnectReport.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Unlimited Guangzhou", text(main, R.id.wlwx_choosed_vpn_text));
        assertEquals("127.0.0.23", VpnConfig.connectIp);

        // While connected the app row launches the chosen app.
        main.findViewById(R.id.wlwx_select_app_view).performClick();
        assertEquals("com.example.maps", nextStarted().getPackage());

        // A tap while connected takes the tunnel down, and the label goes back to the connect
        // text.
        main.findViewById(R.id.wlwx_connect_button).performClick();
        waitFor(() -> str(R.string.wlwx_connect).equals(text(main, R.id.wlwx_connect_text)));
    }

    @Test
    public void connectRefusesNewExpiredUserAndLineAboveGroup() throws Exception {
        // The new account is expired and Free Shanghai is not open to it, so the tap is refused
        // with a dialog.
        WlwxMain main = startMain();
        chooseApps("com.example.maps");
        // Consent counts as given, so any refusal here comes from the line rules alone.
        ShadowVpnService.setPrepareResult(null);
        VpnConfig.selectItem = lineIndex("Free Shanghai");
        main.findViewById(R.id.wlwx_connect_button).performClick();
        assertEquals("已经过期，请购买VIP或者选择免费线路", message());
        // The dialog's positive button moves the pager to the second tab; idling the main looper
        // lets the page change run.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());

        // A free group with a far expiry may use free lines but not the VIP line; the refused tap
        // leaves the connect label unchanged.
        setUser("free", "2099-01-01 00:00:00");
        VpnConfig.selectItem = lineIndex("VIP Beijing");
        main.findViewById(R.id.wlwx_connect_button).performClick();
        assertEquals("请升级到游戏专线，影音组不能选择专线", message());
        assertEquals(str(R.string.wlwx_connect), text(main, R.id.wlwx_connect_text));
    }

    @Test
    public void openVpnModeSavesTypeConnectsThroughEngineAndDisconnects() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Binding ExternalOpenVPNService hands back the binder of a service set up here, so the
        // OpenVPN engine runs in process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExternalOpenVPNService.class),
                Robolectric.setupService(ExternalOpenVPNService.class).onBind(null));
        WlwxMain main = startMain();
        chooseApps("com.example.maps");
        // game_1_m is a game group, which OpenVPN mode needs.
        setUser("game_1_m", "2099-01-01 00:00:00");

        ((android.widget.RadioGroup) main.findViewById(R.id.type_select)).check(R.id.type_openconnect);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(VPNType.OPENVPN.value, app.getSharedPreferences("usrinfo", 0).getInt("VPN_TYPE", -1));
        assertEquals(str(R.string.no_need_choose), text(main, R.id.wlwx_vpn_line_text));

        main.findViewById(R.id.wlwx_connect_button).performClick();
        // The label reads connecting straight after the tap, before consent is answered.
        assertEquals(str(R.string.wlwx_connecting), text(main, R.id.wlwx_connect_text));
        // Declined consent gives the start up; the next tap asks again.
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        waitFor(() -> str(R.string.wlwx_connect).equals(text(main, R.id.wlwx_connect_text)));
        main.findViewById(R.id.wlwx_connect_button).performClick();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        waitFor(() -> str(R.string.wlwx_connected).equals(text(main, R.id.wlwx_connect_text)));
        // The game line was chosen for OpenVPN mode without the user picking it.
        assertEquals("Express Shenzhen", text(main, R.id.wlwx_choosed_vpn_text));
        assertEquals("127.0.0.24", VpnConfig.connectIp);
        assertEquals(ConnectReport.class.getName(), nextStarted().getComponent().getClassName());

        // Switching back to the type whose tunnel is up is refused and not saved.
        ((android.widget.RadioGroup) main.findViewById(R.id.type_select)).check(R.id.type_ss);
        ((android.widget.RadioGroup) main.findViewById(R.id.type_select)).check(R.id.type_openconnect);
        // The toast ends with the OpenVPN state after " : ", here CONNECTED; the stored type stays
        // SS from the first check.
        assertEquals(str(R.string.toast_disconnect_first) + " : CONNECTED", ShadowToast.getTextOfLatestToast());
        assertEquals(VPNType.SS.value, app.getSharedPreferences("usrinfo", 0).getInt("VPN_TYPE", -1));

        // The connect tap while connected takes the tunnel down.
        main.findViewById(R.id.wlwx_connect_button).performClick();
        waitFor(() -> str(R.string.wlwx_connect).equals(text(main, R.id.wlwx_connect_text)));
    }

    @Test
    public void lineListSelectsAllowedLineAndRefusesGameUpgradeAndExpired() throws Exception {
        WlwxMain main = startMain();
        main.findViewById(R.id.wlwx_vpn_des_layout).performClick();
        // The line row opens WlwxAreaActivity; the test builds it from this one intent three
        // times, once for each pick.
        Intent open = nextStarted();
        WlwxAreaActivity area = Robolectric.buildActivity(WlwxAreaActivity.class, open).setup().get();
        ListView list = area.findViewById(R.id.line_listview);
        // All four lines are listed, and the row of the selected line carries the line_selected
        // mark.
        assertEquals(4, list.getAdapter().getCount());
        android.widget.ImageView mark = list.getAdapter().getView(VpnConfig.selectItem, null, list)
                .findViewById(R.id.line_select_mark);
        assertEquals(R.drawable.line_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The row form of the list holds one item a line.
        androidx.recyclerview.widget.RecyclerView row = new androidx.recyclerview.widget.RecyclerView(main);
        // WlwxAreaList fills the given RecyclerView with an adapter over the same lines.
        new com.dratavik.ui.WlwxAreaList(main, row, null);
        assertEquals(4, row.getAdapter().getItemCount());

        // The account is new and expired: a game line gives only a toast, and a VIP line gives a
        // dialog whose positive button ends the list and sends the main screen to the second tab.
        list.performItemClick(null, lineIndex("Express Shenzhen"), 0);
        assertEquals("专线线路仅用于游戏模式", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, lineIndex("VIP Beijing"), 0);
        assertEquals("请升级套餐,注意：购买影音线路无法加速游戏", message());
        dialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(area.isFinishing());
        // Pausing and resuming the main screen applies what the list screen left; changeTab(0)
        // then brings back the connect tab.
        controller.pause().resume();
        assertEquals(1, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
        main.changeTab(0);

        area = Robolectric.buildActivity(WlwxAreaActivity.class, open).setup().get();
        list = area.findViewById(R.id.line_listview);
        // The no_limit line is open to the expired account, so the click picks it and ends the
        // screen, and the connect tab shows it with the label still at connect.
        list.performItemClick(null, lineIndex("Unlimited Guangzhou"), 0);
        assertTrue(area.isFinishing());
        controller.pause().resume();
        assertEquals("Unlimited Guangzhou", text(main, R.id.wlwx_choosed_vpn_text));
        assertEquals(str(R.string.wlwx_connect), text(main, R.id.wlwx_connect_text));

        area = Robolectric.buildActivity(WlwxAreaActivity.class, open).setup().get();
        list = area.findViewById(R.id.line_listview);
        // A free line on the expired account brings up the expired dialog instead.
        list.performItemClick(null, lineIndex("Free Shanghai"), 0);
        assertEquals("账号已经过期，请先购买", message());
    }
}
