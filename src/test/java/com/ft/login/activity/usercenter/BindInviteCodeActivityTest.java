/*
 * Robolectric tests of the invite-code screen, run against the local ApiServer through TestBase
 * helpers. One test binds a real inviter's code and checks that the field locks, submit hides, the
 * inviter's count rises and a newly built screen shows the bound code read-only. The other checks
 * that a too-short code is refused before any request, and that an unknown code rejected by the
 * server leaves the field editable and no inviter stored.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BindInviteCodeActivityTest extends TestBase {

    @Test
    public void aBoundInviterShowsAndCantBeChanged() {
        logIn();
        ApiServer.User inviter = addUser("ian@example.com", "secret1");
        BindInviteCodeActivity screen = Robolectric.buildActivity(BindInviteCodeActivity.class).setup().get();
        type(screen, R.id.et_invite_code, inviter.inviteCode);
        click(screen, R.id.btn_submit);
        // Binding is asynchronous, so runUntil keeps running work until the field is disabled; the
        // assertTrue fails if it never is.
        assertTrue(runUntil(() -> !screen.findViewById(R.id.et_invite_code).isEnabled()));
        assertFalse(visible(screen.findViewById(R.id.btn_submit)));
        assertEquals(app.getString(R.string.operation_successful), latestToast());
        // inviteNum is read from the server's own User object, so 1 shows the server recorded this
        // bind exactly once.
        assertEquals(1, inviter.inviteNum);

        // A second, freshly built screen must load the bound code by itself, which shows the
        // binding outlives the first instance.
        BindInviteCodeActivity again = Robolectric.buildActivity(BindInviteCodeActivity.class).setup().get();
        assertEquals(inviter.inviteCode, text(again, R.id.et_invite_code));
        assertFalse(again.findViewById(R.id.et_invite_code).isEnabled());
    }

    @Test
    public void aShortOrUnknownCodeIsRefused() throws Exception {
        logIn();
        BindInviteCodeActivity screen = Robolectric.buildActivity(BindInviteCodeActivity.class).setup().get();
        // Four characters are refused locally: the toast appears at once and requesting confirms
        // no users/inviter call was made.
        type(screen, R.id.et_invite_code, "AB12");
        click(screen, R.id.btn_submit);
        assertEquals(app.getString(R.string.error_invite_code), latestToast());
        assertFalse(requesting("users/inviter"));
        // Six characters pass the local check but match no user, so the server's error text
        // becomes the toast.
        type(screen, R.id.et_invite_code, "ZZZ999");
        click(screen, R.id.btn_submit);
        assertTrue(runUntil(() -> "Invalid invite code".equals(latestToast())));
        assertTrue(screen.findViewById(R.id.et_invite_code).isEnabled());
        assertEquals("", ApiProxy.INSTANCE.getInviter());
    }
}
