/*
 * Tests the account screen in its three uses: logging in again after the server dropped the token,
 * switching accounts from the user centre, and resetting a forgotten password with a mailed code.
 * The logIn helper fills account and password and presses log in; each test then waits with
 * runUntil for the asynchronous reply. The expired-login test follows the order the screens need:
 * a caller finds the token gone and starts this screen for RESULT_LOGIN, this screen finishes with
 * RESULT_OK, and that result passed back makes the caller load again. Other checks cover local
 * input rules that send no request and server errors shown as toasts.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.utils.MD5Utils;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SwitchAccountActivityTest extends TestBase {

    private static SwitchAccountActivity logIn(SwitchAccountActivity screen, String account, String password) {
        type(screen, R.id.et_account, account);
        type(screen, R.id.et_password, password);
        click(screen, R.id.btn_login);
        return screen;
    }

    @Test
    public void logInWhenTheLoginExpiredStoresTheUserAndRefreshesTheCaller() throws Exception {
        addUser("ann@example.com", "secret1");
        ApiProxy.INSTANCE.login(app, "ann@example.com", "secret1", ignore());
        assertTrue(runUntil(ApiProxy.INSTANCE::isPasswordSet));
        // After a good login, clearing tokens leaves the app holding a token the server no longer
        // accepts.
        server.tokens.clear();
        // Opening the device list is what runs into the dead token and starts the account screen
        // for a result.
        LoginDeviceActivity devices = Robolectric.buildActivity(LoginDeviceActivity.class).setup().get();
        assertTrue(runUntil(() -> shadowOf(devices).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(devices).getNextStartedActivityForResult();
        assertEquals(SwitchAccountActivity.RESULT_LOGIN, started.requestCode);
        // Building the account screen from the intent actually started keeps its result tied to
        // that request.
        SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class, started.intent).setup().get();

        // An empty password is caught locally: the toast shows and no users/login request is sent.
        logIn(screen, "ann@example.com", "");
        assertEquals(screen.getString(R.string.password_too_short), latestToast());
        assertFalse(requesting("users/login"));
        // A wrong password does reach the server, whose message becomes the toast, and the screen
        // stays open.
        logIn(screen, "ann@example.com", "wrong11");
        assertTrue(runUntil(() -> "Wrong account or password".equals(latestToast())));
        assertFalse(screen.isFinishing());
        logIn(screen, "ann@example.com", "secret1");
        assertTrue(runUntil(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A good login stores the email in the default shared preferences.
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("email", ""));

        // Handing RESULT_OK back to the device screen makes it fetch again, after which the list
        // is visible with two adapter items.
        shadowOf(devices).receiveResult(started.intent, Activity.RESULT_OK, null);
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        assertTrue(runUntil(() -> visible(list) && list.getAdapter().getItemCount() == 2));
    }

    @Test
    public void switchingAccountFromTheUserCentreShowsThatAccountOnTheMainScreen() {
        // The controller is kept so the main screen can later be paused and resumed.
        ActivityController<Shadowsocks> controller = mainController();
        Shadowsocks main = controller.get();
        assertTrue(visible(main.findViewById(R.id.free_time_layout)));
        ApiServer.User bob = addUser("bob@example.com", "secret2");
        // An expiry one second in the past makes bob an account whose time has run out.
        bob.expiredAt = System.currentTimeMillis() - 1000;

        click(main, R.id.btn_user_center);
        // Each screen is built from the intent the previous click started, following the real
        // navigation.
        ActivityController<UserCenterActivity> centre = Robolectric.buildActivity(UserCenterActivity.class, nextStarted()).setup();
        click(centre.get(), R.id.btn_switch_account);
        SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class, nextStarted()).setup().get();
        logIn(screen, "bob@example.com", "secret2");
        assertTrue(runUntil(screen::isFinishing));

        // Pausing and resuming makes the user centre reload the current user, so its name ends
        // with bob's digital id.
        centre.pause().resume();
        assertTrue(runUntil(() -> text(centre.get(), R.id.tv_account_name).endsWith(String.valueOf(bob.digitalId))));
        // Resuming the main screen likewise swaps free time for the recharge prompt, since bob's
        // time has ended.
        controller.pause().resume();
        assertTrue(runUntil(() -> visible(main.findViewById(R.id.recharge_tip_layout))));
        assertEquals(main.getString(R.string.please_recharge), text(main, R.id.tv_recharge_tip));
        assertFalse(visible(main.findViewById(R.id.free_time_layout)));
    }

    @Test
    public void forgottenPasswordSetsANewOneByTheMailedCodeAndLogsIn() {
        ApiServer.User carol = addUser("carol@example.com", "oldpass1");
        SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        click(screen, R.id.tv_forgot_password);
        // The forgotten-password link reveals the reset form inside the same screen.
        assertTrue(visible(screen.findViewById(R.id.layout_forgot)));
        type(screen, R.id.et_email, "carol@example.com");
        click(screen, R.id.btn_send_code);
        assertTrue(runUntil(() -> screen.getString(R.string.verify_code_sent).equals(latestToast())));

        // The code comes from the server's record of mailed codes, keyed by email.
        type(screen, R.id.et_verify_code, server.verifyCodes.get("carol@example.com"));
        type(screen, R.id.et_new_password, "newpass1");
        click(screen, R.id.btn_reset_password);
        // A successful reset also logs carol in: ApiProxy then holds her email and reports a
        // password set.
        assertTrue(runUntil(screen::isFinishing));
        assertEquals(MD5Utils.md5("newpass1"), carol.password);
        assertEquals("carol@example.com", ApiProxy.INSTANCE.getEmail());
        assertTrue(ApiProxy.INSTANCE.isPasswordSet());
    }

    @Test
    public void forgottenPasswordRefusesBadInputAndShowsTheServersErrors() throws Exception {
        ApiServer.User dan = addUser("dan@example.com", "secret1");
        SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        click(screen, R.id.tv_forgot_password);
        // With no email typed, sending a code is refused locally with error_email.
        click(screen, R.id.btn_send_code);
        assertEquals(screen.getString(R.string.error_email), latestToast());
        type(screen, R.id.et_email, "nobody@example.com");
        // An unknown email reaches the server and its error is shown.
        click(screen, R.id.btn_send_code);
        assertTrue(runUntil(() -> "This email is not bound to any account".equals(latestToast())));

        type(screen, R.id.et_email, "dan@example.com");
        // A five-digit code is refused locally with no users/retrieve_password request; the
        // six-digit one reaches the server, which rejects it.
        type(screen, R.id.et_verify_code, "12345");
        type(screen, R.id.et_new_password, "newpass1");
        click(screen, R.id.btn_reset_password);
        assertEquals(screen.getString(R.string.error_verify_code), latestToast());
        assertFalse(requesting("users/retrieve_password"));
        type(screen, R.id.et_verify_code, "123456");
        click(screen, R.id.btn_reset_password);
        assertTrue(runUntil(() -> "Wrong verification code".equals(latestToast())));
        assertFalse(screen.isFinishing());
        // dan's stored hash is still that of the old password.
        assertEquals(MD5Utils.md5("secret1"), dan.password);
    }

    @Test
    public void logInChecksTheAccountAndTakesTheAccountNumber() throws Exception {
        ApiServer.User eve = addUser("eve@example.com", "secret1");
        SwitchAccountActivity screen = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        // A bare name is refused locally with error_account before any request.
        logIn(screen, "eve", "secret1");
        assertEquals(screen.getString(R.string.error_account), latestToast());
        assertFalse(requesting("users/login"));
        // The numeric digitalId is accepted as the account and leaves eve's id in ApiProxy.
        logIn(screen, String.valueOf(eve.digitalId), "secret1");
        assertTrue(runUntil(screen::isFinishing));
        assertEquals(eve.id, ApiProxy.INSTANCE.getUserId());
    }
}
