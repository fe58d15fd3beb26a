/*
 * Tests the rules under line choice and tunnel status on static state, with no main screen: line
 * priority, which lines an account may select, which line each tunnel type picks by default, and
 * how OpenVPN status names map to VPNStatus. Each test sets the UserInfo and VpnConfig fields it
 * needs itself, since they are static.
 */
package com.dratavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig.RegionItem;
import com.yylandroid.openvpn.api.ExternalOpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the connect jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a line with only type and country set; every other field keeps its RegionItem
     * default.
     */
    private static RegionItem line(String type, String country) {
        RegionItem item = new RegionItem();
        item.type = type;
        item.area = country;
        return item;
    }

    @Test
    public void priorityByTypeWithOneMoreForChina() {
        // Expected values: free in CN 2, vip in US 3, game in CN 6, and no_limit -1, below every
        // other type; a game line outside CN is still a game line.
        assertEquals(2, line("free", "CN").getPriority());
        assertEquals(3, line("vip", "US").getPriority());
        assertEquals(6, line("game", "CN").getPriority());
        assertEquals(-1, line("no_limit", "CN").getPriority());
        assertTrue(line("game", "US").isGameLine());
    }

    @Test
    public void canSelectBranches() {
        // canSelect gives 1 when allowed, 0 with no account or an expired one, and -1 for a line
        // above the group.
        UserInfo.name = null;
        assertEquals(1, UserInfo.canSelect(line("no_limit", "CN")));
        assertEquals(0, UserInfo.canSelect(line("free", "CN")));
        UserInfo.name = "u";
        UserInfo.group = "free";
        UserInfo.expirationdate = "2020-01-01 00:00:00";
        assertEquals(0, UserInfo.canSelect(line("free", "CN")));
        UserInfo.expirationdate = "2099-01-01 00:00:00";
        assertEquals(1, UserInfo.canSelect(line("free", "CN")));
        assertEquals(-1, UserInfo.canSelect(line("vip", "CN")));
        UserInfo.group = "vip";
        assertEquals(1, UserInfo.canSelect(line("vip", "CN")));
    }

    @Test
    public void autoChooseDefaultRegionForBothTypes() {
        UserInfo.name = "u";
        UserInfo.group = "free";
        UserInfo.expirationdate = null;
        // Index 0 vip, 1 game, 2 free, 3 no_limit; -1 in both fields means nothing has been chosen
        // yet.
        VpnConfig.regionItems = new ArrayList<>(Arrays.asList(
                line("vip", "CN"), line("game", "CN"), line("free", "CN"), line("no_limit", "CN")));
        VpnConfig.selectItem = -1;
        VpnConfig.oldVideoSelectItem = -1;
        // SS picks the free line at 2 for the free group, and OPENVPN picks the game line at 1.
        VpnConfig.autoChooseDefaultRegion(VPNType.SS);
        assertEquals(2, VpnConfig.selectItem);
        VpnConfig.autoChooseDefaultRegion(VPNType.OPENVPN);
        assertEquals(1, VpnConfig.selectItem);
        // Back from a game line, the last video line returns.
        VpnConfig.autoChooseDefaultRegion(VPNType.SS);
        assertEquals(2, VpnConfig.selectItem);
        // A chosen video line is kept.
        VpnConfig.selectItem = 3;
        VpnConfig.autoChooseDefaultRegion(VPNType.SS);
        assertEquals(3, VpnConfig.selectItem);
    }

    @Test
    public void openVpnStatusMapping() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Binding ExternalOpenVPNService hands back the binder of a service set up here, so
        // OpenVpnUtil talks to it in process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalOpenVPNService.class),
                Robolectric.setupService(ExternalOpenVPNService.class).onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPNStatus[] heard = new VPNStatus[1];
        // The listener keeps the last status it heard for the checks below.
        OpenVpnUtil util = new OpenVpnUtil(activity, null, (type, status) -> heard[0] = status);
        // Each pair is a raw OpenVPN status and the VPNStatus expected; RECONNECTING still counts
        // as connected.
        String[][] cases = {{"AUTH", "CONNECTING"}, {"CONNECTED", "CONNECTED"}, {"RECONNECTING", "CONNECTED"},
                {"NOPROCESS", "DISCONNECTED"}, {"GET_CONFIG", "CONNECTING"}};
        shadowOf(Looper.getMainLooper()).idle();
        for (String[] c : cases) {
            ExternalOpenVPNService.reportStatus(c[0], "");
            // Idling the main looper after each report lets the status reach the util and its
            // listener before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], VPNStatus.valueOf(c[1]), util.getState());
            assertEquals(VPNStatus.valueOf(c[1]), heard[0]);
        }
        util.OnDestroy();
    }
}
