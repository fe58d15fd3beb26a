/*
 * Drives an OpenVPN connection for a fragment and turns the service's text statuses into VPNStatus
 * values for one listener. The constructor binds to ExternalOpenVPNService. Once the binding
 * connects, it prepares the API and registers mCallback, whose newStatus feeds updateUI. A start
 * goes through startVPNService with credentials and endpoint, then StartConnected. That either
 * launches at once or asks for VPN consent, whose result must be passed to onActivityResult. The
 * credentials and endpoint are recorded by one call and read later by the no-argument
 * startVPNService that builds the profile, and OnDestroy must be called to release the binding.
 */
package com.dratavik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.yylandroid.openvpn.R;
import com.yylandroid.openvpn.VpnProfile;
import com.yylandroid.openvpn.api.ExternalOpenVPNService;
import com.yylandroid.openvpn.api.IOpenVPNAPIService;
import com.yylandroid.openvpn.api.IOpenVPNStatusCallback;
import com.yylandroid.openvpn.core.ConfigParser;
import com.yylandroid.openvpn.core.ProfileManager;
import com.yylandroid.openvpn.core.VPNLaunchHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenVpnUtil implements IStatusChangedListener {

    /**
     * Last raw status string seen by updateUI; because it starts empty, the first real status
     * always counts as a change.
     */
    private String mConnectionState = "";

    /**
     * Private, so the only use is the binding callback passing it straight to onActivityResult to
     * register the status callback.
     */
    private static final int ICS_OPENVPN_PERMISSION = 10001;

    /**
     * Set when the binding connects and cleared on disconnect or unbind, so it is null before the
     * first onServiceConnected; stopVpnService checks for that.
     */
    protected IOpenVPNAPIService mService = null;
    private Activity mContext;
    private Fragment mFragment;
    private String lastName, lastPsd, lastIp, lastPort;
    private boolean netChecking = false;

    /**
     * startVPNService moves this to CONNECTING and stopVpnService moves it to DISCONNECTING;
     * updateUI or a failed start sets the other values.
     */
    private VPNStatus state;

    private IStatusChangedListener mListener;
    private String lastProxyUrl;
    /**
     * Binding starts here, so the status callback is registered asynchronously once the service
     * connects; status updates reach updateUI only after that registration.
     */
    public OpenVpnUtil(Activity context, Fragment fragment, IStatusChangedListener listener) {
        mContext = context;
        mFragment = fragment;
        mListener = listener;
        state = VPNStatus.DISCONNECTED;
        bindService();
    }

    private static final int ICS_OPENVPN_TUN_PERMISSION = 10002;

    @Override
    public void onStatusChanged(VPNType type, VPNStatus status) {
        if(mListener != null) mListener.onStatusChanged(type, status);
    }

    private int checkCount = 0;

    /**
     * Makes a blocking GET with 3-second connect and read timeouts and returns true only for HTTP
     * 200; any other code, or any exception such as a malformed URL or a timeout, gives false. It
     * must not run on the main thread.
     */
    private boolean checkUrl(String url) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)urlObj.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                Log.i("------>", "checkNet  true "+url);
                return true;
            }else{
                Log.i("------>", "checkNet  getResponseCode "+ conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void OnDestroy() {
        unbindService();
    }

    public void StartConnected(){
        // VpnService.prepare returns null when the user has already granted this app VPN
        // permission, so the profile starts at once; otherwise the returned intent opens the
        // consent screen and the start continues in onActivityResult.
        Intent icsOpenVPNServiceIntent = VpnService.prepare(mContext);
        if (icsOpenVPNServiceIntent == null) {
            startVPNService();
        } else {
            // Launched through the fragment, so the result arrives in the fragment's
            // onActivityResult, which has to forward it to this class.
            mFragment.startActivityForResult(icsOpenVPNServiceIntent, START_VPN_SERVICE_REQUEST_CODE);
        }
    }


    public boolean startVPNService(String name, String password, String ip, String port) {
        // A second call while a start is in progress reports success without storing the new
        // values or starting again.
        if(state == VPNStatus.CONNECTING) return true;
        this.lastIp = ip;
        this.lastPort = port;
        this.lastName = name;
        this.lastPsd = password;

        // The listener is not told about CONNECTING here; it hears changes from updateUI once the
        // service reports them, or DISCONNECTED if the start fails.
        state = VPNStatus.CONNECTING;
        try {
            StartConnected();
            return true;
        } catch (Exception e) {
            state = VPNStatus.DISCONNECTED;
            if(mListener != null) mListener.onStatusChanged(VPNType.OPENVPN, VPNStatus.DISCONNECTED);
            Toast.makeText(mContext, R.string.toast_connect_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }

    public void startVPNService() {
        ConfigParser cp = new ConfigParser();
        try {
            InputStream is = mContext.getAssets().open("config-profile");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            String config = "";
            while (true) {
                line = br.readLine();
                if (line == null)
                    break;
                config += line + "\n";
            }
            br.close();
            config += "\nremote " + lastIp + " " + lastPort;

            cp.parseConfig(new StringReader(config));
            VpnProfile profile = cp.convertProfile();
            profile.mName = " ";
            profile.mAllowedAppsVpnAreDisallowed = false;
            // The app list is rebuilt from scratch on each start: this app's own package first,
            // then every saved package.
            profile.mAllowedAppsVpn.clear();
            profile.mAllowedAppsVpn.add("com.yylandroid.openvpn");

            PackageManager pm = mContext.getPackageManager();
            pm.getInstalledPackages(0);
            SharedPreferences sp = mContext.getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, Activity.MODE_PRIVATE);
            String saved_pkgs = sp.getString(CommonStaticVar.KEY_SELECTED_PKGS, "");
            if(!saved_pkgs.isEmpty()) {
                // The saved value is one string of package names separated by semicolons, so
                // "com.a;com.b" adds two entries, and an empty value adds none.
                String[] selected_pkgs = saved_pkgs.split(";");
                for (String pkg : selected_pkgs) {
                    profile.mAllowedAppsVpn.add(pkg);
                    Log.i("------>", "add mAllowedAppsVpn "+ pkg);
                }
            }

            // The creator is the app's visible label as resolved through PackageManager.
            profile.mProfileCreator = mContext.getApplicationInfo().loadLabel(pm).toString();
            profile.mUsername = lastName;
            profile.mPassword = lastPsd;
            profile.mUseDefaultRoute = true;

            ProfileManager.setTemporaryProfile(mContext, profile);
            VPNLaunchHelper.startOpenVpn(profile, mContext);
        } catch (Exception e) {
            e.printStackTrace();
            // The start failed, so a later startVPNService tries again.
            state = VPNStatus.DISCONNECTED;
            // The empty status sent below also resets mConnectionState, so the next real status
            // from the service is reported even if it repeats the one seen before the failure.
            if(mListener != null) mListener.onStatusChanged(VPNType.OPENVPN, VPNStatus.DISCONNECTED);
            try {
                // An empty status matches no branch in updateUI, so state stays DISCONNECTED.
                mCallback.newStatus("", "", "", "");
            }catch (Exception s){}
        }
    }

    public void stopVpnService() {
        // Repeated calls during a stop return at once; from any other state, including
        // DISCONNECTED, a disconnect is sent again.
        if(state == VPNStatus.DISCONNECTING) return;
        try {
            if (mService != null)
                mService.disconnect();
            // The listener hears DISCONNECTED right away, while the internal state stays
            // DISCONNECTING until the service reports NOPROCESS through updateUI. With no binding,
            // the state still moves without any remote call; if disconnect throws, the state is
            // left unchanged and nothing is reported.
            state = VPNStatus.DISCONNECTING;
            if(mListener != null) mListener.onStatusChanged(VPNType.OPENVPN, VPNStatus.DISCONNECTED);

        } catch (Exception e) {
        }
    }

    public VPNStatus getState(){
        // While netChecking is set, callers see CONNECTING whatever the stored state is;
        // isConnected, isConnecting and isDisconnected all go through this.
        if(netChecking) return VPNStatus.CONNECTING;
        return state;
    }

    public boolean isConnected() {
        return getState() == VPNStatus.CONNECTED;
    }
    public boolean isConnecting() {
        return getState() == VPNStatus.CONNECTING;
    }

    /**
     * Must be called by the owner of mFragment with its activity results; the binding callback
     * also calls it with ICS_OPENVPN_PERMISSION to register the status callback.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Request code 0 is the consent screen from StartConnected. Any result other than
        // RESULT_OK means the user declined, so the start is given up.
        if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startVPNService();
            } else {
                state = VPNStatus.DISCONNECTED;
                if(mListener != null) mListener.onStatusChanged(VPNType.OPENVPN, VPNStatus.DISCONNECTED);
            }
            return;
        }
        // This runs on each connect of the binding, so every new service instance gets mCallback
        // registered again.
        if (resultCode == Activity.RESULT_OK
                && requestCode == ICS_OPENVPN_PERMISSION) {
            try {
                mService.registerStatusCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // A RemoteException from prepare skips registration, so no statuses reach updateUI
                // for this binding.
                mService.prepare(mContext.getPackageName());
                // Permission is treated as granted right away
                OpenVpnUtil.this.onActivityResult(ICS_OPENVPN_PERMISSION,
                        Activity.RESULT_OK, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service goes away unexpectedly; the binding stays,
            // and onServiceConnected runs again if the service comes back.
            mService = null;
        }
    };
    public static int connectRetryCount = 0;

    //回调
    private IOpenVPNStatusCallback mCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message,
                              String level) throws RemoteException {
            // Only the state string is used; uuid, message and level are ignored.
            updateUI(state);
            Log.e("----------callback---" , "  state: " + state);

        }
    };

    private void bindService() {
        Intent icsopenvpnService = new Intent(mContext,
                ExternalOpenVPNService.class);
        // BIND_AUTO_CREATE creates the service if needed and keeps it alive while it is bound.
        mContext.bindService(icsopenvpnService, mConnection,
                Context.BIND_AUTO_CREATE);

    }

    private void unbindService() {
        mContext.unbindService(mConnection);
        // Cleared here because onServiceDisconnected is not called for a normal unbind; a second
        // unbindService with the same connection throws IllegalArgumentException.
        mService = null;
    }

    private void updateUI(String state) {
        // Acts only when the raw string changes, so a repeated status does nothing. "WAIT" maps to
        // CONNECTING and "CONNECTED" to CONNECTED. An unlisted string such as "RECONNECTING" keeps
        // the current state but is still recorded, and the listener is told the unchanged state.
        if (!mConnectionState.equals(state)) {
            if(state.equals("CONNECTED")) {
                this.state = VPNStatus.CONNECTED;
            }else if(state.equals("NOPROCESS")) {
                this.state = VPNStatus.DISCONNECTED;
            }else if (state.equals("WAIT") || state.equals("AUTH") || state.equals("GET_CONFIG")
                    || state.equals("ASSIGN_IP") || state.equals("ADD_ROUTES")) {
                this.state = VPNStatus.CONNECTING;
            }
            mConnectionState = state;
            if(mListener != null) mListener.onStatusChanged(VPNType.OPENVPN, this.state);
        }
    }
    public boolean isDisconnected(){
        return getState() == VPNStatus.DISCONNECTED;
    }

    public void onResume(){

    }
    public void onPause() {

    }
}
