package com.yylandroid.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the OpenVPN engine's service interface, in the shape its callers use. The binder
 * is local to the process, so asInterface hands back the service's own Stub.
 */
public interface IOpenVPNAPIService extends IInterface {
    Intent prepare(String packageName) throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void disconnect() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return (IOpenVPNAPIService) binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
