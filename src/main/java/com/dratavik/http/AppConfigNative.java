package com.dratavik.http;

/**
 * Reads default quick-connect ports, passwords and cipher method from native code; the static
 * block loads "defaultAppConfig" when the class is first used.
 */
public class AppConfigNative {
    public native static int getDefaultFreeServerQuickConnectPort();
    public native static String getDefaultFreeServerQuickConnectPass();
    public native static String getDefaultQuickConnectSSMethod();
    public native static int getDefaultVipServerQuickConnectPort();
    public native static String getDefaultVipServerQuickConnectPass();
    public native static int getDefaultOpenPort();
    static{
        System.loadLibrary("defaultAppConfig");
    }
}
