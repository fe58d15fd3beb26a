package com.yylandroid.openvpn.core;

import android.content.Context;

import com.yylandroid.openvpn.VpnProfile;
import com.yylandroid.openvpn.api.ExternalOpenVPNService;

/**
 * Stand-in for the OpenVPN engine's launcher (the engine is not had here): a profile with a remote
 * goes through WAIT to CONNECTED, one without reports NOPROCESS, through ExternalOpenVPNService's
 * status callbacks.
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        if (profile.mServerName == null || profile.mServerName.equals("null")) {
            ExternalOpenVPNService.reportStatus("NOPROCESS", "no remote");
            return;
        }
        ExternalOpenVPNService.reportStatus("WAIT", "connecting to " + profile.mServerName);
        ExternalOpenVPNService.reportStatus("CONNECTED", profile.mServerName + ":" + profile.mServerPort);
    }
}
