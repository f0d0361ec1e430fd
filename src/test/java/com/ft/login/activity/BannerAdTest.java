/*
 * Drives the main screen against the local API server and checks how banner and start ads are
 * shown, clicked, cached and replaced. Each test starts the main activity and waits with runUntil
 * for asynchronous loads. It then inspects views, started intents, files under ADManager's ad and
 * banner paths, and AdPreference. The helpers read expected ad fields straight from server.data,
 * so editing that JSON changes both what the server serves and what the tests expect on the next
 * request.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.helper.BannerManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.AdPageData;
import com.ft.login.utils.AdPreference;
import com.github.shadowsocks.utils.MD5Utils;
import com.google.gson.JsonObject;
import com.youth.banner.Banner;
import java.io.File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BannerAdTest extends TestBase {

    /**
     * Returns the entry at index in the ads.<type>.ad_list array of the server data, with the type
     * key passed as a string; it throws if the key or index is missing, so a changed data file
     * fails loudly here.
     */
    private JsonObject ad(String type, int index) {
        return server.data.getAsJsonObject("ads").getAsJsonObject(type).getAsJsonArray("ad_list").get(index).getAsJsonObject();
    }

    private static Banner<?, ?> banner(Shadowsocks main) {
        return main.findViewById(R.id.banner);
    }

    /**
     * True only when the banner has an adapter holding exactly count real items, the banner layout
     * is visible and the default image is hidden, so a fallback image shown over a stale adapter
     * does not pass.
     */
    private static boolean showsBanners(Shadowsocks main, int count) {
        Banner<?, ?> banner = banner(main);
        return banner.getAdapter() != null && banner.getRealCount() == count
                && visible(main.findViewById(R.id.banner_layout)) && !visible(main.findViewById(R.id.default_img));
    }

    /**
     * Builds a click target whose id is 30 + actType, so adData(4, ...) gets id 34, the id the
     * last check in bannerClickFollowsItsActType looks for in the behavior report.
     */
    private static AdPageData adData(int actType, String url) {
        AdPageData d = new AdPageData();
        d.setId(30 + actType);
        d.setAct_type(actType);
        d.setJump_url(url);
        d.setTitle("t" + actType);
        return d;
    }

    @Test
    public void bannerShowsTheServerAdsAndAClickOpensItsPage() {
        Shadowsocks main = startMain();
        assertTrue(runUntil(() -> showsBanners(main, 2)));
        Banner<?, ?> banner = banner(main);
        assertEquals(ad("2", 0).get("img_url").getAsString(), ((AdPageData) banner.getAdapter().getData(0)).getImg_url());
        // ViewPager2 keeps its pages in a RecyclerView child, and the holder for the current item
        // can be missing until layout runs, hence the wait on the next line.
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        assertTrue(runUntil(() -> pages.findViewHolderForAdapterPosition(banner.getCurrentItem()) != null));
        ImageView page = (ImageView) pages.findViewHolderForAdapterPosition(banner.getCurrentItem()).itemView;
        // Clicking before the image has loaded would test an empty page, so the test waits for a
        // drawable first.
        assertTrue(runUntil(() -> page.getDrawable() != null));

        page.performClick();
        Intent h5 = nextStarted();
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        assertEquals(ad("2", 0).get("jump_url").getAsString(), h5.getStringExtra("page"));
        // The click must also land in the behavior report kept by AdPreference, not only open the
        // page.
        assertTrue(AdPreference.getInstance(app).getAdBehaviorReport().stream()
                .anyMatch(e -> e.ad_id == 21 && e.events.contains("4")));
    }

    @Test
    public void bannerClickFollowsItsActType() throws Exception {
        Shadowsocks main = startMain();
        assertTrue(runUntil(() -> showsBanners(main, 2)));
        // Reads the private bannerManager field so clicks can be fed hand-made AdPageData instead
        // of the server's ads.
        BannerManager manager = (BannerManager) get(main, "bannerManager");

        // Act type 2 hands the jump URL to an outside viewer through ACTION_VIEW.
        manager.OnBannerClick(adData(2, server.baseUrl() + "/page/faq"), 0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/page/faq", browser.getDataString());

        // Act type 3 downloads the URL; the file is named by the MD5 of the URL plus .png inside
        // the ad path, which lets the test predict it.
        String apk = server.baseUrl() + "/img/hot.png";
        manager.OnBannerClick(adData(3, apk), 0);
        assertEquals(main.getString(R.string.start_download), latestToast());
        File downloaded = new File(ADManager.INSTANCE.getAdPath(), MD5Utils.md5(apk) + ".png");
        assertTrue(runUntil(downloaded::exists));

        // Act type 6 ignores the empty URL and opens the share page with the account's share URL,
        // which must be non-empty for the extra check to mean anything.
        manager.OnBannerClick(adData(6, ""), 0);
        Intent share = nextStarted();
        assertEquals(main.getString(R.string.invite_friends), share.getStringExtra("title"));
        assertEquals(ApiProxy.INSTANCE.getShareUrl(), share.getStringExtra("page"));
        assertFalse(ApiProxy.INSTANCE.getShareUrl().isEmpty());

        // Act type 4 treats the jump URL as an activity name and passes the act type as the from
        // extra.
        manager.OnBannerClick(adData(4, "SetMealActivity"), 0);
        Intent page = nextStarted();
        assertEquals(SetMealActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(4, page.getIntExtra("from", 0));
        assertTrue(AdPreference.getInstance(app).getAdBehaviorReport().stream().anyMatch(e -> e.ad_id == 34));
    }

    @Test
    public void bannersComeFromTheCacheWhenTheRequestFailsAndTheDefaultImageWhenThereAreNone() {
        // The first start fills both the in-memory banner list and the cached banner file from the
        // server.
        ActivityController<Shadowsocks> first = mainController();
        assertTrue(runUntil(() -> showsBanners(first.get(), 2)));
        first.pause().stop().destroy();

        // Clearing the in-memory list and replacing the ads section with JSON null means the
        // second start can only show two banners by reading the file cache.
        ADManager.INSTANCE.getBannerAdList().clear();
        server.data.add("ads", null);
        ActivityController<Shadowsocks> second = mainController();
        assertTrue(runUntil(() -> showsBanners(second.get(), 2)));
        second.pause().stop().destroy();

        // An empty ads object is an answer with no banners, so the list, the banner.txt cache and
        // the banners are all expected to go, leaving the default image.
        server.data.add("ads", new JsonObject());
        ActivityController<Shadowsocks> third = mainController();
        assertTrue(runUntil(() -> ADManager.INSTANCE.getBannerAdList().isEmpty()
                && !new File(ADManager.INSTANCE.getBannerPath(), "banner.txt").exists()
                && visible(third.get().findViewById(R.id.default_img))));
    }

    @Test
    public void startAdIsCachedAndReplacedOnlyByANewerOne() {
        startMain();
        AdPreference prefs = AdPreference.getInstance(app);
        JsonObject start = ad("1", 0);
        // The start image is cached under the MD5 of its URL plus .png; a non-zero length shows
        // the download finished, not just that the file was created.
        File image = new File(ADManager.INSTANCE.getAdPath(), MD5Utils.md5(start.get("img_url").getAsString()) + ".png");
        assertTrue(runUntil(() -> prefs.getAdPage().getId() == 11 && image.length() > 0));
        assertEquals(2, prefs.getAdTypeOfStart());
        assertEquals(start.get("updated_at").getAsString(), prefs.getAdPage().getUpdated_at());
        assertEquals(start.get("jump_url").getAsString(), prefs.getAdPage().getJump_url());
        assertEquals(3, prefs.getAdPage().getCountdown());

        // A new id with a timestamp the test treats as not newer must leave the cached page, id
        // 11, in place.
        start.addProperty("id", 12);
        start.addProperty("updated_at", "2023-06-01 00:00:00");
        // Setting the stored type to -1 acts as a marker: seeing it return to 2 proves the
        // repeated request has finished before the id is checked.
        prefs.saveAdTypeOfStart(-1);
        ADManager.INSTANCE.getAd(app, 1);
        assertTrue(runUntil(() -> prefs.getAdTypeOfStart() == 2));
        assertEquals(11, prefs.getAdPage().getId());

        // A newer timestamp with a different image replaces the page and downloads its image, and
        // the old image file is deleted.
        start.addProperty("id", 13);
        start.addProperty("updated_at", "2024-06-01 00:00:00");
        start.addProperty("img_url", server.baseUrl() + "/img/banner2.png");
        File newImage = new File(ADManager.INSTANCE.getAdPath(), MD5Utils.md5(server.baseUrl() + "/img/banner2.png") + ".png");
        ADManager.INSTANCE.getAd(app, 1);
        assertTrue(runUntil(() -> prefs.getAdPage().getId() == 13 && newImage.length() > 0));
        assertFalse(image.exists());
    }
}
