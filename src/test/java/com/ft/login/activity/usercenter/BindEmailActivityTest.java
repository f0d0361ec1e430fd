/*
 * Covers binding an email to the logged-in account from two places. One is BindEmailActivity,
 * reached from the user centre's bind button. The other is the BindInviteCodeDialog that
 * SetMealActivity shows when started with a from extra of 8. A bind from the screen updates the
 * user centre header, hides the bind button and stores the password as its MD5 on the server. A
 * bind from the dialog updates the local email, the server record and the dialog-shown preference.
 * A malformed address is refused locally and a taken one by the server. An empty dialog closes
 * without a request and is not shown again.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.SetMealActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.dialog.BindInviteCodeDialog;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BindEmailActivityTest extends TestBase {

    /**
     * Sets up the plans page and returns the first bind dialog still showing among the recorded
     * dialogs, or null when none is showing.
     */
    private static BindInviteCodeDialog openPlansPage(Intent intent) {
        Robolectric.buildActivity(SetMealActivity.class, intent).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof BindInviteCodeDialog && dialog.isShowing()) return (BindInviteCodeDialog) dialog;
        }
        return null;
    }

    @Test
    public void aBoundEmailShowsInTheUserCentreHeader() {
        logIn();
        ActivityController<UserCenterActivity> centre = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(app, UserCenterActivity.class).putExtra(UserCenterActivity.FROM_SIGN, false)).setup();
        // Before binding, the header shows the bind prompt instead of an address.
        assertEquals(app.getString(R.string.bind_email_tip), text(centre.get(), R.id.tv_email));
        click(centre.get(), R.id.btn_bind_email);
        BindEmailActivity screen = Robolectric.buildActivity(BindEmailActivity.class, nextStarted()).setup().get();
        type(screen, R.id.et_email, "fay@example.com");
        type(screen, R.id.et_password, "secret1");
        click(screen, R.id.btn_submit);
        assertTrue(runUntil(screen::isFinishing));

        // Pausing and resuming makes the user centre reload its header. The new text is awaited
        // because the reload is asynchronous.
        centre.pause().resume();
        String shown = app.getString(R.string.bind_email_title) + "fay@example.com";
        assertTrue(runUntil(() -> shown.equals(text(centre.get(), R.id.tv_email))));
        assertFalse(visible(centre.get().findViewById(R.id.btn_bind_email)));
        // The server holds the MD5 of the password typed on the bind screen, not the plain text.
        assertEquals(MD5Utils.md5("secret1"), server.users.get(ApiProxy.INSTANCE.getUserId()).password);
    }

    @Test
    public void thePlansPageDialogBindsTheEmailOfAUserWithoutOne() {
        logIn();
        Intent intent = new Intent(app, SetMealActivity.class).putExtra("from", 8);
        BindInviteCodeDialog dialog = openPlansPage(intent);
        ((TextView) dialog.findViewById(R.id.et_email)).setText("gus@example.com");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertTrue(runUntil(() -> !dialog.isShowing()));
        assertEquals("gus@example.com", ApiProxy.INSTANCE.getEmail());
        assertEquals("gus@example.com", server.users.get(ApiProxy.INSTANCE.getUserId()).email);
        // A successful dialog bind also sets the preference recording that the plans-page dialog
        // has been shown.
        assertTrue(SharedPreferencesUtils.getInstance().getHasShownBindDialogAtVipSetPage());
    }

    @Test
    public void bindingRefusesABadOrTakenEmail() throws Exception {
        logIn();
        // A second account already owns the address used for the taken-email case.
        addUser("hal@example.com", "secret1");
        BindEmailActivity screen = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        // An address with no dot after the at sign is refused on the device: an error_email toast
        // appears and no users/email request is sent.
        type(screen, R.id.et_email, "hal@example");
        type(screen, R.id.et_password, "secret1");
        click(screen, R.id.btn_submit);
        assertEquals(app.getString(R.string.error_email), latestToast());
        assertFalse(requesting("users/email"));
        type(screen, R.id.et_email, "hal@example.com");
        click(screen, R.id.btn_submit);
        // The server's refusal arrives as a toast. The screen stays open, and the local email
        // stays empty.
        assertTrue(runUntil(() -> "This email is already bound to another account".equals(latestToast())));
        assertFalse(screen.isFinishing());
        assertEquals("", ApiProxy.INSTANCE.getEmail());
    }

    @Test
    public void theDialogClosesWithoutARequestWhenNoEmailIsGivenAndStaysAwayAfter() throws Exception {
        logIn();
        Intent intent = new Intent(app, SetMealActivity.class).putExtra("from", 8);
        BindInviteCodeDialog dialog = openPlansPage(intent);
        ((TextView) dialog.findViewById(R.id.et_email)).setText("ivy@");
        // A partial address keeps submit disabled. With the field empty, the click closes the
        // dialog at once and leaves the server's email empty.
        assertFalse(dialog.findViewById(R.id.btn_submit).isEnabled());
        ((TextView) dialog.findViewById(R.id.et_email)).setText("");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", server.users.get(ApiProxy.INSTANCE.getUserId()).email);
        // Clearing the recorded dialogs means the second open can only find a dialog shown on this
        // visit, and none is.
        ShadowDialog.reset();
        assertEquals(null, openPlansPage(intent));
    }
}
