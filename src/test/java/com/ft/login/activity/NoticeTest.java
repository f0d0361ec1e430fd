/*
 * Checks when the main screen shows server notices: none after the first start, then each notice
 * exactly once on a later resume. A notice shows its own title, or the notice string resource when
 * its title is empty.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.google.gson.JsonObject;
import host.AppLauncher;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class NoticeTest extends TestBase {

    /**
     * True only for a showing dialog that has a prompt_title view with exactly this text; a null
     * dialog or a dialog without that view gives false.
     */
    private static boolean noticeShown(String title) {
        Dialog d = latestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.prompt_title) != null
                && dialogText(d, R.id.prompt_title).equals(title);
    }

    @Test
    public void aLaterResumeShowsEachNoticeOnceWithItsTitleOrNotice() {
        ActivityController<Shadowsocks> main = mainController();
        JsonObject notice = server.data.getAsJsonArray("notices").get(0).getAsJsonObject();
        // Runs the looper for the given bound with a condition that never holds, so the check
        // below sees everything the first start produced.
        AppLauncher.runUntil(() -> false, 1000);
        assertTrue(latestDialog() == null || !noticeShown("Welcome"));

        main.pause().resume();
        assertTrue(runUntil(() -> noticeShown("Welcome")));
        Dialog first = latestDialog();
        assertEquals(notice.get("notice").getAsString(), dialogText(first, R.id.prompt_content));
        first.findViewById(R.id.btn_left).performClick();

        // Once dismissed, the same notice must not appear again on the next resume.
        main.pause().resume();
        AppLauncher.runUntil(() -> false, 1000);
        assertFalse(noticeShown("Welcome"));

        // A copy with an empty title acts as a second notice; it must open in a new dialog titled
        // with the fallback string, and it also must not come back after dismissal.
        JsonObject added = notice.deepCopy();
        added.addProperty("title", "");
        server.data.getAsJsonArray("notices").add(added);
        main.pause().resume();
        String fallback = main.get().getString(R.string.notice);
        assertTrue(runUntil(() -> noticeShown(fallback)));
        assertNotSame(first, latestDialog());
        latestDialog().findViewById(R.id.btn_left).performClick();
        main.pause().resume();
        AppLauncher.runUntil(() -> false, 1000);
        assertFalse(noticeShown(fallback));
    }
}
