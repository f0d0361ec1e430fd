/*
 * Drives the main activity's side drawer. It opens the drawer with the toggle, takes a menu row by
 * adapter position, and checks what each row starts or shows. Row 0 starts UserCenterActivity, and
 * row 1 starts SetMealActivity with a from extra of 10. Row 2 shows the version and, when clicked,
 * toasts the latest-version text. After each click the drawer must have closed, and only the frame
 * stepping in settle moves it there.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.usercenter.UserCenterActivity;
import java.time.Duration;
import org.junit.Test;

public class SideMenuTest extends TestBase {

    /** Runs a second of frames: Robolectric draws none, so the drawer's slide is stepped as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // 60 steps of 16 ms make about one second; calling computeScroll after each idle moves the
        // drawer as a drawn frame would.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * The drawer is reopened for every row because a row click closes it. It must be fully open
     * before the list is read, since findViewHolderForAdapterPosition returns null for a position
     * with no laid-out holder.
     */
    private static View openMenuRow(Shadowsocks main, int position) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(main, R.id.home_drawer_toggle);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView menu = main.findViewById(R.id.menu_recyclerview);
        return menu.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickAndSettle(View row) {
        row.performClick();
        // The drawer is found through the row's root view, so callers pass only the row.
        settle((DrawerLayout) row.getRootView().findViewById(R.id.drawer_layout));
    }

    @Test
    public void drawerOpensUserCenterPlansAndChecksVersion() {
        Shadowsocks main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        View row = openMenuRow(main, 0);
        assertEquals(main.getString(R.string.account_title), text(row, R.id.tv_title));
        clickAndSettle(row);
        assertEquals(UserCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        clickAndSettle(openMenuRow(main, 1));
        Intent plans = nextStarted();
        assertEquals(SetMealActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(10, plans.getIntExtra("from", 0));

        row = openMenuRow(main, 2);
        // The version row shows no next arrow. Its click answers through a toast that arrives
        // asynchronously, so the check waits for it.
        assertEquals("V4.3.5", text(row, R.id.tv_subtitle));
        assertFalse(visible(row.findViewById(R.id.view_next)));
        clickAndSettle(row);
        assertTrue(runUntil(() -> main.getString(R.string.latest_version).equals(latestToast())));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
