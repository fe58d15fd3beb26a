package com.dratavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.google.android.material.tabs.TabLayout;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(Arrays.asList("连接", "购买", "账号", "关于"), titles);

        // The device account registered with its own id and logged in.
        assertTrue(UserInfo.hasRegister);
        assertEquals(Util.getMyUUID(main), UserInfo.name);
        assertEquals(UserInfo.getMD5(UserInfo.name), UserInfo.psd);

        // The backend's cfgVersion 1.1 is above the bundled 1.0, so its config replaces the lines:
        // only CN lines without a game name stay.
        waitFor(() -> WlwxAppConfig.getCfgVersion() == 1.1f);
        List<String> lines = new ArrayList<>();
        for (WlwxAppConfig.RegionItem item : VpnConfig.regionItems) {
            lines.add(item.region_name_en);
        }
        lines.sort(null);
        assertEquals(Arrays.asList("Express Shenzhen", "Free Shanghai", "Unlimited Guangzhou", "VIP Beijing"), lines);

        TextView time = main.findViewById(R.id.wlwx_wpn_time);
        // A new account starts expired: the backend hands out no time.
        assertTrue(Util.checkExpire(Util.UTCtoLocalTime(UserInfo.expirationdate)));
        assertEquals(Util.UTCtoLocalTime(UserInfo.expirationdate) + "(" + str(R.string.expire) + ")",
                time.getText().toString());
        // latestVersion equals the app's versionCode: no update dialog.
        assertNull(dialog());
    }

    @Test
    public void newerLatestVersionShowsUpdateDialog() {
        backend.config.put("latestVersion", "11");
        startMain();
        waitFor(() -> dialog() != null);
        assertTrue(dialog().isShowing());
        assertEquals("版本更新", org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString());
    }
}
