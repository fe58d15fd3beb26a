/*
 * Holds the user's account state in static fields shared across the app and stored in the
 * "usrinfo" SharedPreferences. init loads that state once per process, and save writes it back.
 * logout swaps the account for a device-UUID identity in the "free" group. canSelect combines
 * login state, expiry date and the group's priority from userGroup2priority to decide whether a
 * RegionItem may be used.
 */
package com.dratavik.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.dratavik.Util;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxAppConfig.RegionItem;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

public class UserInfo {
    public static String TAG = "UserInfo";
    public static boolean signed;
    public static boolean hasRegister;
    public static String psd = "";
    public static String name;//is now uuid
    public static String email;
    public static int score;
    public static String group = "free";
    public static String vipaccount;
    public static String expirationdate;
    public static boolean hasInit;
    public static int rateEnable;
    public static int rate = 1;
    /**
     * Maps a group name to its priority. For example, "vip_3_m" maps to priority_vip + 1, so in
     * canSelect it passes any item whose priority is at most that value.
     */
    public static HashMap<String, Integer> userGroup2priority = new HashMap<String, Integer>();
    static {
        userGroup2priority.put("test", WlwxAppConfig.priority_no_limit);
        userGroup2priority.put("free", WlwxAppConfig.priority_free + 1);

        userGroup2priority.put("vip", WlwxAppConfig.priority_vip + 1);

        userGroup2priority.put("vip_1_m", WlwxAppConfig.priority_vip + 1);
        userGroup2priority.put("vip_3_m", WlwxAppConfig.priority_vip + 1);
        userGroup2priority.put("vip_6_m", WlwxAppConfig.priority_vip + 1);
        userGroup2priority.put("vip_12_m", WlwxAppConfig.priority_vip + 1);
        userGroup2priority.put("vip_24_m", WlwxAppConfig.priority_vip + 1);


        userGroup2priority.put("game_1_m", WlwxAppConfig.priority_game + 1);
        userGroup2priority.put("game_3_m", WlwxAppConfig.priority_game + 1);
        userGroup2priority.put("game_12_m", WlwxAppConfig.priority_game + 1);
    }

    /**
     * A user with no name counts as unrestricted; otherwise group must be a key of
     * userGroup2priority.
     */
    public static int getPriority() {
        if(name == null)
            return WlwxAppConfig.priority_no_limit;
        return userGroup2priority.get(group);
    }
    public static String getMD5(String psd) {
        String md5 = null;
        try {
            MessageDigest md5_gen = MessageDigest.getInstance("MD5");
            md5_gen.update((psd).getBytes());
            // The digest is read as a positive number and written in base 16. The input bytes use
            // the platform default charset, and any failure, including a null argument, returns
            // null.
            BigInteger digest = new BigInteger(1, md5_gen.digest());
            md5 = digest.toString(16);
        } catch (Exception e) {
            Log.e(TAG, "getMD5 ERROR:"+psd);
        }
        return md5;
    }

    /**
     * Returns 1 if the item is usable, 0 if there is no name or the expiry date has passed, and -1
     * if the user's priority is below the item's; "no_limit" items are open even with no name.
     */
    public static int canSelect(RegionItem item) {
        if (item.type.equals("no_limit")) {
            // 显示优先级是不限制的
            Log.e(TAG, "canSelect path1");
            return 1;
        }

        if(name == null) {
            // 如果是未登陆的用户
            Log.e(TAG, "canSelect path2");
            return 0;
        }

        boolean expired = false;

        if(expirationdate != null && expirationdate != "") {
            expired = Util.checkExpire(Util.UTCtoLocalTime(expirationdate));
        }

        if(expired) {
            // 如果是vip过期了
            Log.e(TAG, "canSelect path3");
            return 0;
        }
        int userPriority = getPriority();
        int itemPriority = item.getPriority();

        // Equal priorities count as allowed.
        if(userPriority >= itemPriority) {
            Log.e(TAG, "canSelect path4");
            return 1;
        } else if (userPriority < itemPriority ) {
            //用户没有权限使用这条线路
            Log.e(TAG, "canSelect path5");
            return -1;
        }
        Log.e(TAG, "canSelect path6");
        return 0;
    }
    public static void init(Context content) {
        // Only the first call reads preferences; later calls return at once until hasInit is
        // cleared.
        if (hasInit) return;

        hasInit = true;
        SharedPreferences sp = content.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
        hasRegister = sp.getBoolean("registerred", false);
        // An unregistered user keeps name null, so canSelect refuses every item that is not
        // "no_limit".
        if (!hasRegister) {
            return;
        }
        name = sp.getString("usr_name", null);
        email = sp.getString("usr_email", null);
        psd = sp.getString("usr_psd", null);
        // checkName runs before the MD5 step, so an empty stored name becomes the device UUID
        // before it is hashed.
        checkName(content);
        if(psd == null) {
            // 把旧用户转换成新用户格式
            psd = getMD5(name);
        }
        expirationdate = sp.getString("expirationdate", null);
    }

    public static void save(Context content) {
        SharedPreferences sp = content.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putBoolean("registerred", hasRegister);
        edit.putString("usr_name", name);
        edit.putString("usr_email", email);
        edit.putString("usr_psd", psd);
        edit.putString("expirationdate", expirationdate);
        edit.commit();
    }

    /**
     * hasRegister is written back unchanged, and score and rate are not reset.
     */
    public static void logout(Context content) {

        name = Util.getMyUUID(content);
        psd = getMD5(name);
        email = null;
        expirationdate = null;
        vipaccount = null;
        group = "free";
        SharedPreferences sp = content.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putBoolean("registerred", hasRegister);
        edit.putString("usr_name", name);
        edit.putString("usr_email", email);
        edit.putString("usr_psd", psd);
        edit.putString("expirationdate", expirationdate);
        edit.commit();
    }
    public static void checkName(Context content) {
        if(content == null) return;
        if(name==null || "".equals(name)) {
        	name = Util.getMyUUID(content);
        }
    }

    /**
     * Comparing from the literal side returns false instead of throwing when group is null.
     */
    public static boolean isFreeUser() {
        return "free".equals(group);
    }
}
