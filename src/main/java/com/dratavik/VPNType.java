package com.dratavik;

/**
 * The two tunnel kinds. value is what the config's defaultType and the saved "VPN_TYPE" hold.
 */
public enum VPNType {
    SS(0),
    OPENVPN(1);

    public final int value;

    VPNType(int value) {
        this.value = value;
    }

    /**
     * Unknown values fall back to SS.
     */
    public static VPNType fromInt(int value) {
        return value == OPENVPN.value ? OPENVPN : SS;
    }
}
