/*
 * States of the tunnel's connection, from connected to disconnected.
 */
package com.dratavik;

public enum VPNStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTING,
    DISCONNECTED
}
