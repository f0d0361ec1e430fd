/*
 * Checks how ConfigsHelper.updateConfigs refreshes the rule file gfwlist.so in the app's files
 * directory. After start-up the file matches the API server's copy. The test then points
 * gfwlist_url at a loopback HttpServer that counts requests. An unchanged local file causes no
 * request. A changed local file causes one download that replaces it. A download that differs from
 * the published copy is dropped, leaving the local file as it was and no .tmp file behind.
 */
package com.ft.login.activity.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ft.login.TestBase;
import com.ft.login.activity.Shadowsocks;
import com.sun.net.httpserver.HttpServer;
import host.AppLauncher;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class ConfigsHelperTest extends TestBase {

    @Test
    public void gfwlistIsFetchedOnlyWhileItsMd5DiffersAndKeptOnlyWhenTheDownloadMatches() throws Exception {
        Shadowsocks main = startMain();
        byte[] rules;
        // The reference rules are read straight from the API server so the file can be compared by
        // length and bytes.
        try (InputStream in = new URL(server.baseUrl() + "/files/gfwlist.txt").openStream()) {
            rules = in.readAllBytes();
        }
        File gfwlist = new File(app.getFilesDir(), "gfwlist.so");
        assertTrue(runUntil(() -> gfwlist.exists() && gfwlist.length() == rules.length));

        AtomicInteger hits = new AtomicInteger();
        AtomicReference<byte[]> body = new AtomicReference<>(rules);
        // Port 0 lets the system choose a free port. The handler counts each hit and serves
        // whatever body holds at that moment.
        HttpServer list = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        list.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(200, body.get().length);
            ex.getResponseBody().write(body.get());
            ex.close();
        });
        list.start();
        try {
            server.data.getAsJsonObject("configs").addProperty("gfwlist_url", "http://127.0.0.1:" + list.getAddress().getPort() + "/gfwlist.txt");
            update(main);
            // runUntil returning false means no request in 1.5 seconds: the local file already
            // matches, so nothing is fetched.
            assertFalse(AppLauncher.runUntil(() -> hits.get() > 0, 1500));

            // Junk content makes the local file differ, so the next update has to fetch.
            byte[] junk = "||old.example\n".getBytes(StandardCharsets.UTF_8);
            Files.write(gfwlist.toPath(), junk);
            update(main);
            assertTrue(runUntil(() -> hits.get() == 1 && gfwlist.length() == rules.length));
            assertArrayEquals(rules, Files.readAllBytes(gfwlist.toPath()));

            Files.write(gfwlist.toPath(), junk);
            // The served body no longer matches the published copy, so this download must be
            // rejected.
            body.set("||tampered.example\n".getBytes(StandardCharsets.UTF_8));
            update(main);
            assertTrue(runUntil(() -> hits.get() == 2));
            // Waiting a further second after the hit lets a late write appear before the file is
            // compared.
            AppLauncher.runUntil(() -> false, 1000);
            assertArrayEquals(junk, Files.readAllBytes(gfwlist.toPath()));
            assertFalse(new File(gfwlist.getPath() + ".tmp").exists());
        } finally {
            // stop(0) in finally frees the port even when an assertion above fails.
            list.stop(0);
        }
    }

    /**
     * Completion is signalled through the callback; waiting on it keeps one update from
     * overlapping the next.
     */
    private static void update(Shadowsocks main) {
        AtomicBoolean done = new AtomicBoolean();
        ConfigsHelper.INSTANCE.updateConfigs(main, () -> done.set(true));
        assertTrue(runUntil(done::get));
    }
}
