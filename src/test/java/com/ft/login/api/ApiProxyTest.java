/*
 * Drives the app's API client against the local ApiServer. Each test either logs in or lets the
 * client log in, then edits the server's in-memory users and tokens directly, calls the client,
 * and checks both what the client reports and what the server recorded. Clearing server.tokens
 * makes the client's saved token unknown to the server, which forces the renewal path. Reply
 * objects collect each callback and are read after await.
 */
package com.ft.login.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;
import com.ft.login.TestBase;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.LoginDeviceInfoData;
import com.ft.login.bean.UserInfoBean;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;

public class ApiProxyTest extends TestBase {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), the same value as the server's own DAY.
     */
    private static final long DAY = 86400000L;
    private final ApiProxy api = ApiProxy.INSTANCE;

    /**
     * Gives the server-side record for the id the client currently holds, or null when the server
     * has no user under that id.
     */
    private ApiServer.User user() {
        return server.users.get(api.getUserId());
    }

    private String savedToken() {
        // Gives what the client persisted as its token, or the empty string when nothing is stored
        // under access_token.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", "");
    }

    private Reply<BaseDataResponse<UserInfoBean>> userInfo() {
        Reply<BaseDataResponse<UserInfoBean>> reply = new Reply<>();
        api.getUserInfo(app, reply);
        return reply.await();
    }

    @Test
    public void autoLoginThenUserInfo() {
        // The server's auto_login answers 200003 to an empty udid, so a udid must exist before the
        // first call.
        com.ft.login.utils.UdidHelper.INSTANCE.ensureUdid();
        // There is no logIn here: the call goes out without a token and must lead to the automatic
        // login that creates the only server user.
        Reply<BaseDataResponse<UserInfoBean>> info = userInfo();

        assertEquals(200, info.resp.getStatus_code());
        assertEquals(1, server.users.size());
        assertEquals(server.users.keySet().iterator().next().longValue(), api.getUserId());
        assertEquals(api.getUserId(), server.tokens.get(api.getToken()).longValue());
        assertEquals(api.getToken(), savedToken());
        assertTrue(api.canTry());

        userInfo();
        // signIn adds a fresh token on every login, so a second login would leave two entries
        // here.
        assertEquals("the token is reused, no second login", 1, server.tokens.size());
    }

    @Test
    public void anUnknownTokenIsRenewedUnlessAPasswordIsSet() {
        logIn();
        ApiServer.User user = user();
        // Dropping every token makes the server answer 200005 ("Please log in again") to the next
        // call, as if the saved token were unknown.
        server.tokens.clear();
        // The user is made VIP on the server only, so isVip can become true only from the info
        // that the renewal sends back.
        user.level = 2;
        user.setmealExpiredAt = System.currentTimeMillis() + DAY;

        Reply<BaseDataResponse<List<LoginDeviceInfoData>>> devices = new Reply<>();
        api.getLoginDevices(app, devices);
        // There is still one device, because signIn updates the entry whose udid matches instead
        // of adding another.
        assertEquals(1, devices.await().resp.getData().size());
        // The renewed token maps to the same user id: auto_login kept the existing user because it
        // has no password and has a device with this udid.
        assertEquals(user.id, server.tokens.get(api.getToken()).longValue());
        assertEquals(1, server.users.size());
        assertTrue("the renewed user's info is taken over", api.isVip());
        assertEquals(api.getToken(), savedToken());

        user.password = "5eb65d433a752f20d1da4eb86c784c8a";
        // This reload lets the client learn that pwd_set is now true. The server's auto_login
        // would still find this user by its udid, so the empty token map below shows that the
        // client itself did not attempt an automatic login.
        userInfo();
        server.tokens.clear();
        Reply<BaseDataResponse<List<LoginDeviceInfoData>>> again = new Reply<>();
        api.getLoginDevices(app, again);
        assertTrue(again.await().loginRequired);
        assertEquals("", api.getToken());
        assertTrue("no auto login for an account with a password", server.tokens.isEmpty());
    }

    @Test
    public void answersInAnyScriptArriveWholeAlsoAfterARenewal() {
        logIn();
        user().email = "zoë@例え.jp";
        assertEquals(200, userInfo().resp.getStatus_code());
        assertEquals("zoë@例え.jp", api.getAccountName());

        // A different address after clearing the tokens shows that the second name came through
        // the reply that followed the renewal.
        server.tokens.clear();
        user().email = "zoë@例え.de";
        assertEquals(200, userInfo().resp.getStatus_code());
        assertEquals("zoë@例え.de", api.getAccountName());
    }

    @Test
    public void loginSendsTheMd5PasswordAndReportsTheServersCode() {
        logIn();
        user().email = "me@example.com";
        user().password = "5eb65d433a752f20d1da4eb86c784c8a"; // md5("secret")

        Reply<BaseDataResponse<UserInfoBean>> wrong = new Reply<>();
        // The server compares the password field with its stored hash exactly, so the password
        // that is one letter short gets 200008 and that message.
        api.login(app, "me@example.com", "secre", wrong);
        assertEquals(200008, wrong.await().code.intValue());
        assertEquals("Wrong account or password", wrong.message);

        Reply<BaseDataResponse<UserInfoBean>> right = new Reply<>();
        api.login(app, "me@example.com", "secret", right);
        assertEquals(200, right.await().resp.getStatus_code());
        assertEquals("me@example.com", api.getEmail());
        // isPasswordSet follows pwd_set, which the server derives from a non-empty stored
        // password.
        assertTrue(api.isPasswordSet());
        assertEquals(api.getToken(), savedToken());
    }

    /** Sets the server's user (level, VIP end, trial end; 0 = no date) and reloads it into the app. */
    private void dates(int level, long vipEnd, long trialEnd) {
        ApiServer.User user = user();
        user.level = level;
        user.setmealExpiredAt = vipEnd;
        user.expiredAt = trialEnd;
        // The server sends each date as a text with whole seconds, and sends an empty string for
        // 0.
        userInfo();
    }

    @Test
    public void vipTrialAndExpiryFollowTheLevelAndDates() {
        logIn();
        // future, past and soon are 30 days ahead, one day back and one day ahead of now, all in
        // ms.
        long now = System.currentTimeMillis(), future = now + 30 * DAY, past = now - DAY, soon = now + DAY;

        // The server's VIP check needs level 2 and a future setmeal date, so level 1 with only a
        // trial date is a trial user.
        dates(1, 0, soon);
        assertFalse(api.isVip());
        assertTrue(api.canTry());
        assertFalse(api.hasExpired());
        // Dates lose their milliseconds in the server's yyyy-MM-dd HH:mm:ss text, so the expiry
        // comes back in whole seconds: soon / 1000.
        assertEquals(soon / 1000, api.getExpiredAt());

        // A VIP's expiry is the plan end, even though the trial is over.
        dates(2, future, past);
        assertTrue(api.isVip());
        assertFalse(api.canTry());
        assertFalse(api.hasExpired());
        assertEquals(future / 1000, api.getExpiredAt());

        dates(1, future, past);
        assertFalse("level 1 is no VIP, whatever the date", api.isVip());

        // Level 2 with a past plan end is no VIP, so the trial that is still running sets both
        // canTry and the expiry.
        dates(2, past, soon);
        assertFalse(api.isVip());
        assertTrue(api.canTry());
        assertEquals(soon / 1000, api.getExpiredAt());

        // With both dates in the past there is nothing left to try and the account has expired.
        dates(2, past - DAY, past);
        assertFalse(api.isVip());
        assertFalse(api.canTry());
        assertTrue(api.hasExpired());

        // Zero dates reach the client as empty strings, so it treats the trial as still unused and
        // at the same time reports the account as expired.
        dates(1, 0, 0);
        assertTrue("no trial date: the trial is still to come", api.canTry());
        assertTrue(api.hasExpired());
    }
}
