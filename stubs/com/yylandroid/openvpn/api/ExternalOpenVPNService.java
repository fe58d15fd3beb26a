package com.yylandroid.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenVPN engine's service (the engine is not had here). Its binder takes the
 * app's status callbacks and a disconnect, which reports NOPROCESS; VPNLaunchHelper reports the
 * start through reportStatus. Like the engine's, reports arrive later, not inside the call.
 */
public class ExternalOpenVPNService extends Service {
    private static final String TAG = "ExternalOpenVPNService";
    private static final List<IOpenVPNStatusCallback> sCallbacks = new ArrayList<IOpenVPNStatusCallback>();

    private final IOpenVPNAPIService.Stub mBinder = new IOpenVPNAPIService.Stub() {
        @Override
        public Intent prepare(String packageName) {
            return null;
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback callback) {
            synchronized (sCallbacks) {
                sCallbacks.add(callback);
            }
        }

        @Override
        public void disconnect() {
            reportStatus("NOPROCESS", "disconnected");
        }
    };

    public static void reportStatus(final String state, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyCallbacks(state, message);
            }
        });
    }

    private static void notifyCallbacks(String state, String message) {
        List<IOpenVPNStatusCallback> callbacks;
        synchronized (sCallbacks) {
            callbacks = new ArrayList<IOpenVPNStatusCallback>(sCallbacks);
        }
        for (IOpenVPNStatusCallback callback : callbacks) {
            try {
                callback.newStatus("", state, message, "");
            } catch (RemoteException e) {
                Log.e(TAG, "newStatus " + e.getMessage());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
