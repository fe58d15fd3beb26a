package com.yylandroid.openvpn.core;

import android.content.Context;

import com.yylandroid.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's profile store. The launcher is handed the profile directly,
 * so nothing here reads it back.
 */
public class ProfileManager {
    public static void setTemporaryProfile(Context context, VpnProfile profile) {
    }
}
