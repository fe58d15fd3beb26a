package com.yylandroid.openvpn.core;

import android.content.Context;

import com.yylandroid.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's profile store: holds the one temporary profile.
 */
public class ProfileManager {
    private static VpnProfile sTemporaryProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        sTemporaryProfile = profile;
    }
}
