/*
 * Tests the password screen against the local server. Changing a password needs the right old one,
 * an account with no password sets its first one with the old-password field hidden, and a login
 * the server no longer knows starts the account screen for a result. logInWithPassword creates a
 * user and logs in through ApiProxy; submit fills both fields and presses submit. The server's
 * stored MD5 of the password is the evidence of each change.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.utils.MD5Utils;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ResetPasswordActivityTest extends TestBase {

    /**
     * Waiting on isPasswordSet makes the login finish before any screen is built; the returned
     * User is the server's live record.
     */
    private ApiServer.User logInWithPassword() {
        ApiServer.User user = addUser("ann@example.com", "secret1");
        ApiProxy.INSTANCE.login(app, "ann@example.com", "secret1", ignore());
        assertTrue(runUntil(ApiProxy.INSTANCE::isPasswordSet));
        return user;
    }

    private static ResetPasswordActivity submit(ResetPasswordActivity screen, String oldPassword, String newPassword) {
        type(screen, R.id.et_old_password, oldPassword);
        type(screen, R.id.et_new_password, newPassword);
        click(screen, R.id.btn_submit);
        return screen;
    }

    @Test
    public void changingThePasswordNeedsTheRightOldOne() {
        ApiServer.User ann = logInWithPassword();
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // A wrong old password leaves the screen open and shows the server's message.
        submit(screen, "wrong11", "secret2");
        assertTrue(runUntil(() -> "Wrong old password".equals(latestToast())));
        assertFalse(screen.isFinishing());
        submit(screen, "secret1", "secret2");
        assertTrue(runUntil(screen::isFinishing));
        assertEquals(screen.getString(R.string.operation_successful), latestToast());
        // The server keeps the MD5 of the password, so the check compares against md5 of the new
        // text.
        assertEquals(MD5Utils.md5("secret2"), ann.password);
    }

    @Test
    public void anAccountWithoutPasswordSetsItsFirstOneWithoutTheOld() {
        logIn();
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // logIn gives an account with no password, so the old-password field is hidden and an
        // empty old value is accepted.
        assertFalse(visible(screen.findViewById(R.id.et_old_password)));
        submit(screen, "", "first11");
        assertTrue(runUntil(screen::isFinishing));
        assertEquals(MD5Utils.md5("first11"), server.users.get(ApiProxy.INSTANCE.getUserId()).password);
        assertTrue(ApiProxy.INSTANCE.isPasswordSet());
    }

    @Test
    public void anExpiredLoginOpensTheLoginScreenForItsResult() {
        ApiServer.User ann = logInWithPassword();
        // Clearing the server's tokens voids the stored login while the app still holds it.
        server.tokens.clear();
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        submit(screen, "secret1", "secret2");
        assertTrue(runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        // requestCode RESULT_LOGIN is what ties the login screen's answer back to this screen.
        assertEquals(SwitchAccountActivity.RESULT_LOGIN, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // The old hash is still stored, so the change was not applied.
        assertEquals(MD5Utils.md5("secret1"), ann.password);
    }
}
