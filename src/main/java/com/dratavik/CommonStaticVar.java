/*
 * Preference file and key names shared across screens, plus the default checked state for chosen
 * apps.
 */
package com.dratavik;

public class CommonStaticVar {
    public static final String KEY_SAVED_SERVERS = "saved_servers_v5";

    public static final String KEY_SELECTED_PKGS = "selected_pkgs";
    public static final String KEY_SAVED_APP_LIST = "saved_app_list";

    public static final boolean CHOOSE_APP_DEFAULT_IS_SELECTED = false; // 默认勾选
}
