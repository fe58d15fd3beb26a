package com.yylandroid.openvpn.api;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the OpenVPN engine's status callback interface, in the shape its callers use.
 */
public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
