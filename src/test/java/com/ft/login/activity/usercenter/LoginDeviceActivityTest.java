/*
 * Opens the device list from the About screen and checks what it shows. The rows are a non-VIP
 * notice, then this device named by Build.MODEL with the current-device suffix, then a device
 * added straight into the server's record for the logged-in user.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginDeviceActivityTest extends TestBase {

    @Test
    public void aboutOpensTheServersDevicesWithThisOneMarked() {
        logIn();
        Map<String, String> other = new LinkedHashMap<>();
        other.put("udid", "other-udid");
        other.put("device_name", "Pixel 9");
        // A second device in the logged-in user's server record gives the list a row after this
        // one.
        server.users.get(ApiProxy.INSTANCE.getUserId()).devices.add(other);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        RecyclerView rows = about.findViewById(R.id.recycler_view);
        // Adapter position 2 of About's list opens the device screen; Robolectric only records the
        // started intent.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();

        // nextStarted hands back the intent About just started, so the device screen is built as
        // that click would launch it.
        LoginDeviceActivity screen = Robolectric.buildActivity(LoginDeviceActivity.class, nextStarted()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Three children means the notice plus the two devices.
        assertTrue(runUntil(() -> visible(list) && list.getChildCount() == 3));
        assertEquals(app.getString(R.string.user_devices_not_vip), ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(Build.MODEL + app.getString(R.string.current_device), ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Pixel 9", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
