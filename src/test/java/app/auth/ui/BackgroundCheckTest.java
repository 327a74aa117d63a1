/*
 * Runs MainActivity under Robolectric against StandInServer and checks the signed-in loop's
 * outcomes: the account note, consent validity, app-policy blocking, token rotation, device
 * replacement and how server and network errors reach ApiException. Each test builds a fresh
 * AppHarness. Tests that launch the activity keep its controller so tearDown can take it through
 * pause, stop and destroy before the server stops.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import kotlin.Pair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.cyvevel.rdpwatch.AppHarness;
import com.cyvevel.rdpwatch.MainActivity;

import app.net.ApiClient;
import app.update.verify.UpdateHelper;
import standin.StandInServer;

/** Job 5 (the home loop's checks against the server) and job 11 (token refresh, terminal errors). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {
    private AppHarness app;
    private ActivityController<MainActivity> controller;

    /**
     * Consent is recorded with the tutorial marked read, so a launch goes straight to the home
     * checks with no tutorial dialog in the way.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.agreeToPolicy(true);
    }

    @After
    public void tearDown() {
        // Null when a test never launched the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        app.server.stop();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Built anew for every read of the stored session.
     */
    private ApiClient store() {
        return new ApiClient(app.context);
    }

    @Test
    public void signedInValidationOpensTheNinetySecondWindow() throws Exception {
        app.signIn("watchowner");
        MainActivity activity = launch();
        // waitFor is needed because the check answers on a background thread; it idles the main
        // looper until the note changes.
        AppHarness.waitFor(() -> activity.accountNote.startsWith("已登录"));
        assertEquals("已登录 · 最多五台本人设备", activity.accountNote);
        assertTrue(UpdateHelper.hasValidConsent(activity));
        assertEquals("watchowner", store().getSession().user.displayName);
        // Paused, the loop stops; 90 s later the window has closed.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(UpdateHelper.hasValidConsent(activity));
    }

    @Test
    public void aBlockedOrTooOldAppShowsTheExitDialog() throws Exception {
        app.server.setAppPolicy(true, "2.1");
        MainActivity activity = launch();
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用暂不可用", shadowOf(dialog).getTitle().toString());
        assertEquals("当前版本低于最低可用版本，请更新后继续使用。", shadowOf(dialog).getMessage().toString());
        // Not cancelable, so the positive button is the only way out; the idle lets the click's
        // posted work run before isFinishing is read.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheOldRefreshTokenIsSpent() throws Exception {
        app.signIn("refresher");
        AuthSession before = store().getSession();
        // Moving the server clock forward by 1000 makes the stored access token stale without
        // waiting, so RemoteTask mode 2, run here on the test thread, has to refresh it.
        app.server.advanceClock(1000);
        SessionRepository repository = new SessionRepository(app.context);
        Object result = new RemoteTask(repository, 2).invoke();
        AuthSession after = store().getSession();
        assertNotEquals(before.accessToken, after.accessToken);
        assertNotEquals(before.refreshToken, after.refreshToken);
        // Refresh keeps the session id and replaces both tokens.
        assertEquals(before.sessionId, after.sessionId);
        assertEquals("refresher", ((UserProfile) ((Pair) result).getFirst()).username);
        // Using the rotated-out refresh token again ends the session for good.
        try {
            repository.refreshSession(before);
            fail();
        } catch (ApiException e) {
            assertEquals("refresh_reused", e.code);
        }
        // The reuse failure also clears the stored session.
        assertNull(store().getSession());
        repository.shutdown();
    }

    @Test
    public void aSixthDeviceReplacesTheOldestAndItsSessionIsCleared() throws Exception {
        app.signIn("fivedevices");
        ApiClient client = new ApiClient((Object) app.context);
        // Together with signIn's session these five logins make six for one account, so the app's
        // own session, the oldest, is the one replaced.
        for (int i = 0; i < 5; i++) {
            client.request(1, new JSONObject().put("username", "fivedevices").put("password", "secret-pass"));
        }
        MainActivity activity = launch();
        AppHarness.waitFor(() -> activity.accountNote.contains("五台"));
        assertEquals("账号已在其他设备登录（最多五台本人设备）", activity.accountNote);
        assertNull(store().getSession());
        assertFalse(UpdateHelper.hasValidConsent(activity));
    }

    @Test
    public void errorsBecomeApiExceptions() throws Exception {
        ApiClient client = new ApiClient((Object) app.context);
        try {
            client.request(1, new JSONObject().put("username", "nobody").put("password", "x"));
            fail();
        } catch (ApiException e) {
            assertEquals("invalid_credentials", e.code);
            assertEquals("账号或密码错误", e.getMessage());
            assertFalse(e.retryable);
            assertEquals("invalid_credentials", e.payload.getString("error"));
        }
        StandInServer gone = new StandInServer();
        // A server started and stopped at once leaves an address that refuses connections, so the
        // next request fails before any reply and maps to a retryable network error with no
        // payload.
        app.context.getSharedPreferences(ApiClient.SETTINGS, 0).edit().putString("server", gone.start()).commit();
        gone.stop();
        try {
            client.request(8, new JSONObject());
            fail();
        } catch (ApiException e) {
            assertEquals("network", e.code);
            assertTrue(e.retryable);
            assertNull(e.payload);
        }
    }
}
