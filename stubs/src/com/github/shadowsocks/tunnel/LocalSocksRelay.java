/*
 * Stand-in for the native VPN tunnel (shadowsocks client + tun2socks) that ShadowsocksVpnService
 * runs. It reads no packets from the tun device; it only serves SOCKS5 (no auth, CONNECT, IPv4 or
 * domain targets) on 127.0.0.1:1080 and relays each connection straight to the requested host.
 */
package com.github.shadowsocks.tunnel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * start binds the loopback listener once and runs a daemon accept loop that hands each client to
 * its own daemon thread; stop closes the socket, which makes accept throw and ends that loop. Each
 * handled connection negotiates no authentication, answers with an all-zero bound address, and
 * pipes bytes both ways until each side ends, half-closing the other.
 */
public class LocalSocksRelay {
    public static final int PORT = 1080;
    private static ServerSocket server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        final ServerSocket s = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        server = s;
        daemon(() -> {
            while (!s.isClosed()) {
                try {
                    Socket client = s.accept();
                    daemon(() -> handle(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "socks-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void handle(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            byte[] req = new byte[4];
            in.readFully(req);
            String host;
            if (req[3] == 1) {
                byte[] a = new byte[4];
                in.readFully(a);
                host = InetAddress.getByAddress(a).getHostAddress();
            } else if (req[3] == 3) {
                byte[] d = new byte[in.readUnsignedByte()];
                in.readFully(d);
                host = new String(d, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            if (req[1] != 1) {
                reply(out, 7);
                return;
            }
            Socket remote;
            try {
                remote = new Socket(host, port);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            try (Socket r = remote) {
                reply(out, 0);
                Thread up = daemon(() -> pipe(c, r));
                pipe(r, c);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
