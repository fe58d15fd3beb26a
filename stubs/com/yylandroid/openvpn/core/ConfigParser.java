package com.yylandroid.openvpn.core;

import com.yylandroid.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenVPN engine's config reader: it reads the config's lines and keeps the last
 * "remote host port" line, which is all the app's profile needs.
 */
public class ConfigParser {
    private final List<String[]> mRemotes = new ArrayList<String[]>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        for (String line; (line = br.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 2) {
                mRemotes.add(words);
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        if (!mRemotes.isEmpty()) {
            String[] remote = mRemotes.get(mRemotes.size() - 1);
            profile.mServerName = remote[1];
            profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        }
        return profile;
    }
}
