/*
 * Declares the callback the VPN service calls with state and traffic changes. Its Stub attaches
 * itself under its descriptor, so the binder's queryLocalInterface returns the Stub itself and
 * calls stay direct Java calls.
 */
package com.github.shadowsocks.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Callback the VPN service reports to; in-process binder (the service runs in the app's process). */
public interface IShadowsocksServiceCallback extends IInterface {
    /**
     * state uses the same codes as IShadowsocksService.getState.
     */
    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksServiceCallback {
        private static final String DESCRIPTOR = "com.github.shadowsocks.aidl.IShadowsocksServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
