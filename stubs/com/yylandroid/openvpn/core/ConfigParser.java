package com.yylandroid.openvpn.core;

import com.yylandroid.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the OpenVPN engine's config reader: it reads the config's lines and keeps the last
 * "remote host port" line, which is all the app's profile needs.
 */
public class ConfigParser {
    private String[] mRemote;

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        for (String line; (line = br.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 2) {
                mRemote = words;
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        if (mRemote != null) {
            profile.mServerName = mRemote[1];
            profile.mServerPort = mRemote.length > 2 ? mRemote[2] : "1194";
        }
        return profile;
    }
}
