/*
 * Wraps a context and manages one binding to the VPN service. attachService binds once and stores
 * the callback, the connection fills binder and bgService when the service comes up, and
 * detachService undoes all of it. registerCallback must be called after the connection arrives,
 * because it does nothing while bgService is null. Subclasses override the three empty hooks to
 * react to connection events.
 */
package com.github.shadowsocks;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;

/** Binds to ShadowsocksVpnService and hands its interface out as {@link #bgService}. */
public class ServiceBoundContext extends ContextWrapper implements IBinder.DeathRecipient {
    public IShadowsocksService bgService;
    private IBinder binder;
    private IShadowsocksServiceCallback callback;
    /**
     * Records whether callback is registered with the current service, so it is never registered
     * twice and never unregistered when it was not registered.
     */
    private boolean callbackRegistered;
    private ServiceConnection connection;

    public ServiceBoundContext(Context base) {
        super(base);
    }

    /**
     * Runs after bgService has been set. Its counterpart below runs after bgService has been
     * cleared.
     */
    public void onServiceConnected() {
    }

    public void onServiceDisconnected() {
    }

    @Override
    public void binderDied() {
    }

    public void registerCallback() {
        // Returns quietly when not connected, when there is no callback, or when the callback is
        // already registered. A RemoteException leaves the flag false, so a later call retries.
        if (bgService == null || callback == null || callbackRegistered) return;
        try {
            bgService.registerCallback(callback);
            callbackRegistered = true;
        } catch (RemoteException ignored) {
        }
    }

    private void unregisterCallback() {
        if (bgService != null && callback != null && callbackRegistered) {
            try {
                bgService.unregisterCallback(callback);
            } catch (RemoteException ignored) {
            }
        }
        // Reset even when unregistering failed, so the next connection registers again.
        callbackRegistered = false;
    }

    public void attachService() {
        attachService(callback);
    }

    public void attachService(IShadowsocksServiceCallback callback) {
        this.callback = callback;
        // A second attach only replaces the stored callback. It neither rebinds nor registers
        // anything.
        if (connection != null) return;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = service;
                try {
                    // Lets binderDied fire if the service process dies. An already dead binder
                    // throws here, and that exception is ignored.
                    service.linkToDeath(ServiceBoundContext.this, 0);
                } catch (RemoteException ignored) {
                }
                bgService = IShadowsocksService.Stub.asInterface(service);
                ServiceBoundContext.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Here the service is already gone, so the remote call can fail. The failure is
                // swallowed, and the flag is still reset.
                unregisterCallback();
                bgService = null;
                binder = null;
                ServiceBoundContext.this.onServiceDisconnected();
            }
        };
        Intent intent = new Intent(this, ShadowsocksVpnService.class).setAction(ShadowsocksVpnService.ACTION);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void detachService() {
        unregisterCallback();
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        if (binder != null) {
            // Stops binderDied from firing for a binding this object has already released.
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        bgService = null;
    }
}
