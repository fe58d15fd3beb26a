/*
 * Mutable holder for one installed app's icon, label and package name, plus a select flag whose
 * default, false and true values are the three static constants.
 */
package com.dratavik;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public Drawable icon;
    public String appName;
    public String pkgName;
    public static int APP_SELECT_VALUE_DEFAUT = -1;
    public static int APP_SELECT_VALUE_FALSE = 0;
    public static int APP_SELECT_VALUE_TRUE = 1;

    /**
     * A new instance's select is 0, which matches FALSE rather than DEFAUT until it is set.
     */
    public int select;


    public Drawable getAppIcon() {
        return icon;
    }

    public String getAppLabel() {
        return appName;
    }

    public String getPkgName() {
        return pkgName;
    }


    public void setAppIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAppLabel(String appName) {
        this.appName = appName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
