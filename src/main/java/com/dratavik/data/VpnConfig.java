package com.dratavik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratavik.VPNType;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxAppConfig.RegionItem;

import java.util.ArrayList;

/**
 * Keeps connection settings and the current region choice in static fields.
 * autoChooseDefaultRegion sets selectItem, an index into regionItems or -1 for none, with the help
 * of UserInfo.canSelect. saveSelectItem stores that index in the same "usrinfo" preferences that
 * UserInfo uses.
 */
public class VpnConfig {

    private static final String TAG = "VpnConfig";
    public static String serverName;
    public static String ssMethod;
    public static String connectDomain;
    public static String connectIp;
    public static int connectPort;
    public static String connectPsd;
    public static String connectArea;
    public static int ssPort = 0;
    public static String DOMAIN = "vpn.example";
    public static int selectItem = -1;
    public static int oldVideoSelectItem = -1;
    public static ArrayList<RegionItem> regionItems;

    public static void autoChooseDefaultRegion(VPNType type) {
        if(regionItems == null || regionItems.size() == 0) {
            Log.e(TAG, "autoChooseDefaultRegion return regionItems is null or empty");
            return;
        }
        // For OPENVPN the first item with priority_game or higher is chosen; if there is none,
        // selectItem keeps its old value.
        if (type == VPNType.OPENVPN) {
            int index = 0;
            for (RegionItem item:regionItems) {
                if(item.getPriority() >= WlwxAppConfig.priority_game) {
                    selectItem = index;
                    Log.d(TAG, "selectitem  game item  :" + index);
                    break;
                }
                index++;
            }
        } else {
            // For other types, a valid non-game selection is kept. If the selection is a game
            // line, the last non-game choice is restored while the list still holds it.
            if (selectItem >= 0 && selectItem < regionItems.size()) {
                RegionItem selected = regionItems.get(selectItem);
                if (!selected.isGameLine()) {
                    Log.d(TAG, "selectitem use old item:" + selectItem);
                    return;
                }
                if (oldVideoSelectItem != -1 && oldVideoSelectItem < regionItems.size()) {
                    selectItem = oldVideoSelectItem;
                    Log.d(TAG, "selectitem use oldVideoSelectItem  :" + oldVideoSelectItem);
                    return;
                }
            }
            // The first usable non-game item is chosen and also saved in oldVideoSelectItem, so a
            // later return from a game line can restore it; if no item qualifies, selectItem is
            // left unchanged.
            int index = 0;
            for (RegionItem item:regionItems) {
                if (UserInfo.canSelect(item) == 1 && !item.isGameLine()) {
                    selectItem = index;
                    oldVideoSelectItem = selectItem;
                    Log.d(TAG, "selectitem new item  :" + selectItem);
                    break;
                }
                index++;
            }
        }
    }


    public static void saveSelectItem(Context context) {
        if (context == null) return;

        SharedPreferences sp = context.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
        // apply writes in the background, unlike the synchronous commit in UserInfo.
        sp.edit().putInt("selectItem", selectItem).apply();
    }
}
