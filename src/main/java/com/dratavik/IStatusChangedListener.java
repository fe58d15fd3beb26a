/*
 * Callback that receives a VPN type and status on each change.
 */
package com.dratavik;

public interface IStatusChangedListener {
    public static final int START_VPN_SERVICE_REQUEST_CODE = 0;
    public void onStatusChanged(VPNType vpnType, VPNStatus status);
}
