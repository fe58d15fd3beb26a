package org.ssvpn;

import android.content.Context;
import android.util.Log;

import com.dratavik.IStatusChangedListener;
import com.dratavik.VPNStatus;
import com.dratavik.VPNType;

/**
 * Stand-in for the Shadowsocks tunnel engine (a device-level VPN that is not had here). It checks
 * the arguments a real tunnel needs and reports the tunnel's state to its listener; no traffic is
 * carried.
 */
public class SSVPNPlugin {
    private static final String TAG = "SSVPNPlugin";
    private final Context mContext;
    private final IStatusChangedListener mListener;

    public SSVPNPlugin(Context context, IStatusChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void pluginInitialize() {
        Log.i(TAG, "pluginInitialize " + mContext.getPackageName());
    }

    /**
     * Reports CONNECTED when the arguments name a server; throws otherwise.
     */
    public void startVpnTunnel(String id, String ip, int port, String password, String method) throws Exception {
        if (ip == null || ip.isEmpty() || port <= 0 || port > 65535 || password == null || method == null) {
            throw new IllegalArgumentException("no server: " + ip + ":" + port);
        }
        Log.i(TAG, "tunnel " + id + " to " + ip + ":" + port + " " + method);
        mListener.onStatusChanged(VPNType.SS, VPNStatus.CONNECTED);
    }

    public void stopVpnTunnel(String id) {
        mListener.onStatusChanged(VPNType.SS, VPNStatus.DISCONNECTED);
    }

    public void onDestroy() {
        mListener.onStatusChanged(VPNType.SS, VPNStatus.DISCONNECTED);
    }
}
