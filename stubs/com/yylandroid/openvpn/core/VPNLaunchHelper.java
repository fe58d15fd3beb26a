package com.yylandroid.openvpn.core;

import android.content.Context;

import com.yylandroid.openvpn.VpnProfile;
import com.yylandroid.openvpn.api.ExternalOpenVPNService;

/**
 * Stand-in for the OpenVPN engine's launcher (the engine is not had here): a profile with a remote
 * comes up as CONNECTED, one without as NOPROCESS, reported through ExternalOpenVPNService's status
 * callbacks.
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        boolean hasRemote = profile.mServerName != null && !profile.mServerName.equals("null");
        ExternalOpenVPNService.reportStatus(hasRemote ? "CONNECTED" : "NOPROCESS",
                hasRemote ? profile.mServerName + ":" + profile.mServerPort : "no remote");
    }
}
