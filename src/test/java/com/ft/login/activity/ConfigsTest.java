/*
 * Checks that the configuration fetched on the first start is stored and later served from
 * storage, and that the rule list file arrives intact. The first activity runs until gfwlist.so in
 * the files directory has the same MD5 as gfwlist.txt, which is hashed here by streaming it over
 * HTTP. The in-memory config is then dropped and the server's hot_url changed. A second start that
 * still reports the old value must therefore be reading the saved copy.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ft.login.TestBase;
import com.ft.login.activity.helper.ConfigsHelper;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConfigsTest extends TestBase {

    @Test
    public void configsAreSavedAndReadBackOnTheNextStartAndTheGfwlistIsKept() throws Exception {
        ActivityController<Shadowsocks> first = mainController();
        JsonObject configs = server.data.getAsJsonObject("configs");
        String rulesMd5;
        try (InputStream in = new URL(server.baseUrl() + "/files/gfwlist.txt").openStream()) {
            rulesMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(in.readAllBytes()));
        }
        File gfwlist = new File(app.getFilesDir(), "gfwlist.so");
        // Comparing hashes rather than checking only that the file exists keeps a partly written
        // file from passing.
        assertTrue(runUntil(() -> gfwlist.exists() && rulesMd5.equals(MD5Utils.getFileMD5(gfwlist))));
        assertTrue(SharedPreferencesUtils.getInstance().getConfigString().contains(configs.get("hot_url").getAsString()));
        first.pause().stop().destroy();

        set(ConfigsHelper.INSTANCE, "config", null);
        // The old value is kept before the server copy is changed, to tell the stored config from
        // a fresh fetch.
        String hotUrl = configs.get("hot_url").getAsString();
        configs.addProperty("hot_url", server.baseUrl() + "/page/faq");
        Robolectric.buildActivity(Shadowsocks.class).create();
        assertEquals(hotUrl, ConfigsHelper.INSTANCE.getHotUrl());
        assertEquals(configs.get("fq_test_url").getAsString(), ConfigsHelper.INSTANCE.getFqTestUrl());
        assertEquals(configs.get("trial_runout_desc").getAsString(), ConfigsHelper.INSTANCE.getShareTipDescription());
        assertEquals(1, ConfigsHelper.INSTANCE.getTestSpeedWebsite().size());
    }
}
