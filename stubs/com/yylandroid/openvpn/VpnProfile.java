package com.yylandroid.openvpn;

import java.util.HashSet;

/**
 * Stand-in for the OpenVPN engine's profile (the engine is not had here): the fields the app
 * fills, and the server that the config's remote line names.
 */
public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mAllowedAppsVpnAreDisallowed = true;
    public HashSet<String> mAllowedAppsVpn = new HashSet<String>();
    public String mProfileCreator;
    public String mUsername;
    public String mPassword;
    public boolean mUseDefaultRoute;
}
