/*
 * Keeps one app-wide VPN protocol object and routes the connect, stop and state calls to it.
 * setProtocolType only takes effect at the next init, which destroys any current protocol and
 * builds a new one with the stored listener. Every call does nothing, or reports stopped, while no
 * protocol exists, either before init or after destroy.
 */
package com.dorvanix.vpnconnection;

import android.content.Context;

/** Holds the one VPN protocol in use (type 1 SSR, otherwise V2ray) and its listener. */
public class VpnConnectedManager {
    private static final VpnConnectedManager instance = new VpnConnectedManager();
    /**
     * Defaults to 1, so init builds the SSR protocol unless another type was set first.
     */
    private int protocolType = 1;
    private IVpnConnectProtocol protocol;
    private ConnectListener listener;

    public static VpnConnectedManager getInstance() {
        return instance;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void init(Context context) {
        if (protocol != null) protocol.destroyProtocol();
        protocol = protocolType == 1 ? new VpnConnectProtocolSSR(context) : new VpnConnectProtocolV2ray(context);
        // The listener is handed over before initProtocol, so events raised during setup reach it.
        protocol.setConnectListener(listener);
        protocol.initProtocol();
    }

    public void updateListener(ConnectListener listener) {
        this.listener = listener;
        // A listener set before init is kept and passed on by init.
        if (protocol != null) protocol.setConnectListener(listener);
    }

    public boolean hasInit() {
        return protocol != null && protocol.inited();
    }

    /** 1 connecting, 2 connected, 3 stopping, 4 stopped (also when nothing is set up). */
    public int getConnectionState() {
        return protocol == null ? 4 : protocol.getConnectionState();
    }

    public boolean isRunning() {
        return getConnectionState() == 2;
    }

    public void connect() {
        if (protocol != null) protocol.startConnect();
    }

    public void stop() {
        if (protocol != null) protocol.stopConnect();
    }

    public void reconnect() {
        if (protocol != null) protocol.reconnect();
    }

    public void destroy() {
        if (protocol != null) protocol.destroyProtocol();
        protocol = null;
    }
}
