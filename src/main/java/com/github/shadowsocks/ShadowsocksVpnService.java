/*
 * Runs the tunnel for one stored profile at a time and reports each state change to bound clients.
 * Remote use calls are queued onto a single worker thread, so start and stop never overlap. A
 * server id of -1 stops the tunnel; any other id looks up its profile, tears down any previous
 * tunnel and starts a new one. state is volatile because getState reads it on a binder thread
 * while the worker writes it.
 */
package com.github.shadowsocks;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.tunnel.LocalSocksRelay;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The VPN background service. Bound with {@link #ACTION}; states 1 connecting, 2 connected,
 * 3 stopping, 4 stopped go to the registered callbacks.
 */
public class ShadowsocksVpnService extends VpnService {
    public static final String ACTION = "com.github.shadowsocks.SERVICE";
    /**
     * RemoteCallbackList drops callbacks whose client process dies and provides the begin and
     * finish broadcast used in changeState.
     */
    private final RemoteCallbackList<IShadowsocksServiceCallback> callbacks = new RemoteCallbackList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Starts at 4 (stopped), so stop does nothing until a start has run.
     */
    private volatile int state = 4;
    private String profileName;
    private ParcelFileDescriptor tun;

    private final IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void use(int serverId) {
            worker.execute(() -> {
                if (serverId == -1) stop();
                else start(serverId);
            });
        }

        @Override
        public void registerCallback(IShadowsocksServiceCallback cb) {
            callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IShadowsocksServiceCallback cb) {
            callbacks.unregister(cb);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return ACTION.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // Queued before shutdown, so the worker still runs this stop after any pending use calls.
        // shutdown then lets the queue drain but accepts no more tasks.
        worker.execute(this::stop);
        worker.shutdown();
        super.onDestroy();
    }

    private void start(int serverId) {
        // Any earlier tunnel is closed first, so switching servers goes straight to state 1
        // without broadcasting 3 or 4.
        close();
        Profile profile = DatabaseManager.INSTANCE.getProfileManager().getProfileByServerId(serverId);
        // Set before any broadcast so that each change names the profile. It is null when the
        // server id has no profile.
        profileName = profile == null ? null : profile.name;
        if (profile == null) {
            changeState(4, "no profile for server " + serverId);
            return;
        }
        changeState(1, null);
        try {
            // No routes: the tunnel stand-in reads no packets, so no traffic is sent into the tun.
            // establish() gives null where the host can't make a tun; the relay runs either way.
            tun = new Builder().setSession(profile.name).addAddress(InetAddress.getByName("172.19.0.1"), 24).establish();
            LocalSocksRelay.start();
            changeState(2, null);
        } catch (Exception e) {
            // Undoes whatever part succeeded, such as a tun that opened before the relay failed to
            // start.
            close();
            changeState(4, e.getMessage());
        }
    }

    private void stop() {
        // When already stopped, this skips duplicate 3 and 4 broadcasts, for example when
        // onDestroy follows use(-1).
        if (state == 4) return;
        changeState(3, null);
        close();
        changeState(4, null);
    }

    private void close() {
        LocalSocksRelay.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    private void changeState(int newState, String msg) {
        state = newState;
        // beginBroadcast returns the number of live callbacks. A client that throws is skipped, so
        // the rest still hear the change.
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).stateChanged(newState, profileName, msg);
            } catch (RemoteException ignored) {
            }
        }
        // Must pair with beginBroadcast. changeState runs only on the worker, so broadcasts never
        // nest.
        callbacks.finishBroadcast();
    }
}
