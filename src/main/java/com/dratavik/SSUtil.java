/*
 * Runs a VPN tunnel through SSVPNPlugin and keeps one VPNStatus that the plugin callback, start
 * and stop paths all write, relaying each change to a listener. Starting goes from startVPNService
 * to startConnectedAsync, which runs startConnected on a worker thread. There it either starts the
 * tunnel or asks for VPN consent, whose result must come back through onActivityResult. A
 * background HandlerThread probes a web address whenever a DISCONNECTED status arrives, and
 * onDestroy must be called to stop that thread and the plugin.
 */
package com.dratavik;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dratavik.data.VpnConfig;
import com.yylandroid.openvpn.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ssvpn.SSVPNPlugin;

public class SSUtil implements IStatusChangedListener {
    private static final String TAG = "SSUtil";
    SSVPNPlugin mSSVPNPlugin;
    /**
     * Start and stop set this at once; a later onStatusChanged overwrites it with whatever status
     * it is given.
     */
    private VPNStatus state;

    private boolean netChecking = false;
    private int checkCount = 0;
    /**
     * Separate thread for the network probe, since checkNet can block for several seconds.
     */
    private HandlerThread mCheckMsgThread;
    private Handler mCheckHandler;

    private Activity mContext;
    private IStatusChangedListener mListener;
    private Fragment mFragment;
    private String lastName, lastPsd, lastIp, lastMethod;
    private int lastPort;
    private String lastProxyUrl;
    /**
     * Every status is stored as-is and forwarded to the listener, whichever branch runs.
     */
    public void onStatusChanged(VPNType type, VPNStatus s){

        boolean disconnected = (s == VPNStatus.DISCONNECTED);

        state = s;
        if(disconnected)
        {
            // A DISCONNECTED report also queues a connectivity probe on the check thread, before
            // the listener is told.
            mCheckHandler.sendEmptyMessage(0);
            if(mListener != null) mListener.onStatusChanged(type, s);
        }
        else
        {
            if(mListener != null) mListener.onStatusChanged(type, s);
        }
    }

    public SSUtil(Activity context, Fragment fragment, IStatusChangedListener listener){

        mContext = context;
        mFragment = fragment;
        mListener = listener;

        state = VPNStatus.DISCONNECTED;
        mSSVPNPlugin = new SSVPNPlugin(context, this);
        mSSVPNPlugin.pluginInitialize();

        // The probe thread starts here and runs until onDestroy quits it.
        mCheckMsgThread = new HandlerThread("check-message-coming");
        mCheckMsgThread.start();
        mCheckHandler = new Handler(mCheckMsgThread.getLooper()){
            @Override
            public void  handleMessage(Message msg)
            {
                // Codes 0 and 1 are handled alike. On success any further queued probes of either
                // code are dropped; on failure a short toast is shown and SureNet runs, and errors
                // from either are only printed.
                if(msg.what == 0 || msg.what == 1)
                {
                    if(checkNet())
                    {
                        mCheckHandler.removeMessages(0);
                        mCheckHandler.removeMessages(1);
                    }
                    else
                    {
                        try {
                            Toast.makeText(mContext, R.string.toast_check_error, Toast.LENGTH_SHORT).show();
                            SureNet();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    /**
     * Probes one fixed HTTPS address; true means it answered with HTTP 200 within the timeouts.
     */
    private boolean checkNet()
    {
        Log.i(TAG, "checkNet");
        try {
            if(checkUrl("https://www.baidu.com")) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkNet error");
        return false;
    }

    private boolean checkUrl(String url) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();
            int code = conn.getResponseCode();
            // The code is read before disconnecting, so the connection is released on both the 200
            // and non-200 paths; an exception skips the disconnect.
            conn.disconnect();
            if (code == 200) {
                Log.i(TAG, "checkNet  true "+url);
                return true;
            }else{
                Log.i(TAG, "checkNet  getResponseCode "+ code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void SureNet() {
        String country = Locale.getDefault().getCountry().toUpperCase();
        String server = Config.getHttpServer(mContext);
        String clientId = Util.getMyUUID(mContext);
    }

    public void onDestroy(){
        // quit drops any probe still queued, so no check runs afterwards; the plugin is destroyed
        // after the thread.
        if(mCheckMsgThread != null) mCheckMsgThread.quit();
        mSSVPNPlugin.onDestroy();
    }


    private void startVPNService(String ip) {
    }

    public void startConnectedAsync(){
        // Reports CONNECTING before the work is queued, so a caller coming from startVPNService
        // notifies the listener of CONNECTING twice.
        state = VPNStatus.CONNECTING;
        if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
        // A new one-thread executor is made for each call; shutdown right after submit still lets
        // the submitted task run, and the thread ends when it is done.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                startConnected();
            }
        });
        executor.shutdown();
    }


    public void startConnected(){
        // Runs on the worker thread; prepare returns null when VPN consent is already granted,
        // otherwise its intent opens the consent screen.
        Intent prepareIntent = VpnService.prepare(mContext);
        if (prepareIntent == null) {
            try {
                Log.i("SSUtil", "startVpnTunnel");
                // Endpoint, port, password and method are read from the static VpnConfig fields at
                // this moment, and the fixed tunnel id must match the one stopVpnServiceAsync
                // passes.
                mSSVPNPlugin.startVpnTunnel("huren_vpn_common_id", VpnConfig.connectIp, VpnConfig.ssPort, VpnConfig.connectPsd, VpnConfig.ssMethod);
            } catch (Exception e1) {
                Log.i("SSUtil", "startVpnTunnel Exception：" + e1.getMessage());
                e1.printStackTrace();
                state = VPNStatus.DISCONNECTED;
                if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
                // This runs on the worker thread, so the toast is posted to the UI thread through
                // the fragment's activity.
                mFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(mContext, R.string.toast_connect_error, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

        } else {
            // The consent result reaches the fragment, whose onActivityResult must forward it
            // here.
            mFragment.startActivityForResult(prepareIntent, START_VPN_SERVICE_REQUEST_CODE);
        }
    }

    public static int connectRetryCount = 0;

    public boolean startVPNService(String name, String ip, int port, String psd, String method) {
        // A call during a start returns true and changes nothing.
        if(state == VPNStatus.CONNECTING) return true;
        this.lastIp = ip;
        this.lastName = name;
        this.lastPort = port;
        this.lastPsd = psd;
        this.lastMethod = method;

        state = VPNStatus.CONNECTING;
        if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
        // The catch only sees failures from queuing the work; tunnel errors are handled inside
        // startConnected on the worker.
        try {
            startConnectedAsync();
            return true;
        } catch (Exception e) {
            state = VPNStatus.DISCONNECTED;
            if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
            Toast.makeText(mContext, R.string.toast_connect_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }

    public void stopVpnServiceAsync(){
        // Reports DISCONNECTING at once; the state changes again only when onStatusChanged is
        // called, and stop errors are printed but not reported.
        state = VPNStatus.DISCONNECTING;
        if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mSSVPNPlugin.stopVpnTunnel("huren_vpn_common_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    public VPNStatus getState(){
        // Unlike OpenVpnUtil, no probe flag overrides the stored value.
        return state;
    }

    public boolean isConnected() {
        return getState() == VPNStatus.CONNECTED;
    }
    public boolean isDisconnected(){
        return getState() == VPNStatus.DISCONNECTED;
    }

    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Code 0 is the consent screen from startConnected. Only RESULT_OK starts the connection
        // again; other results mean the user declined, so the start is given up.
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startConnectedAsync();
            } else {
                state = VPNStatus.DISCONNECTED;
                if(mListener != null) mListener.onStatusChanged(VPNType.SS, state);
            }
            return;
        }

    }

    public void onLogReceived(String log){

    }
}
