/*
 * Robolectric tests of account sign-in against the harness server, each starting from a new
 * AppHarness with the policy agreed. They cover password sign-in from the home page and sign-out,
 * and registration with an emailed code and its resend countdown. They also cover QR sign-in
 * approved by another signed-in device, one-click sign-in through another installed series app,
 * and this app approving another app's request through AccountLinkActivity. Approvals and ticket
 * polls call ApiClient endpoints directly, as the other device or app would. The stored session is
 * read back after each flow, to check who ended up signed in.
 */
package com.cyvevel.rdpwatch.auth;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static com.cyvevel.rdpwatch.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvevel.rdpwatch.AppHarness;
import com.cyvevel.rdpwatch.MainActivity;

import app.auth.ui.AuthSession;
import app.net.ApiClient;

/** Jobs 6–10: password sign-in and sign-out, registration, QR and one-click sign-in, approving another app. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        // The policy is agreed first so the pages open straight to their content.
        app.agreeToPolicy(true);
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /** A signed-in device of that account approves the ticket (endpoint 12), as a phone or another app does. */
    private void approve(JSONObject device, String ticket) throws Exception {
        // The Object cast selects ApiClient's Object-taking constructor. The device's token is
        // what ties the approval to its account.
        new ApiClient((Object) app.context).request(12, new JSONObject().put("access_token", device.getString("access_token"))
                .put("target_app_id", "com.cyvevel.control").put("ticket", ticket));
    }

    private AuthSession session() {
        // Returns the stored session, which is null once signed out.
        return new ApiClient(app.context).getSession();
    }

    /** The account screen as the home page's account row opens it. */
    private AuthActivity openFromHome(MainActivity home) {
        click(home, "统一账号 · 一键授权");
        // The intent the home page started is reused, so the account screen opens just as the home
        // row would open it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    @Test
    public void passwordSignInThenSignOut() throws Exception {
        app.createAccount("walker");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AuthActivity auth = openFromHome(home);
        auth.usernameInput.setText("walker");
        auth.passwordInput.setText("wrong-pass");
        click(auth, "登录");
        // A wrong password leaves the screen open with an error, and the same screen is then
        // retried.
        waitFor(() -> texts(auth).contains("账号或密码错误"));
        auth.passwordInput.setText("secret-pass");
        click(auth, "登录");
        waitFor(auth::isFinishing);
        assertEquals("walker", session().user.username);
        home.showHomePage();
        assertTrue(texts(home).contains("walker"));
        AuthActivity account = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The reopened account screen shows the username, and the email masked to its first
        // letter.
        assertTrue(texts(account).containsAll(java.util.List.of("walker", "账号：walker", "邮箱：w***@mail.example")));
        click(account, "退出登录");
        waitFor(() -> texts(account).contains("已退出登录"));
        assertNull(session());
    }

    @Test
    public void registerWithAnEmailCode() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, "注册账号");
        auth.usernameInput.setText("newcomer");
        auth.emailInput.setText("newcomer@mail.example");
        auth.passwordInput.setText("long-password");
        click(auth, "注册并登录");
        // Registering without a code only asks for one.
        assertTrue(texts(auth).contains("请输入验证码"));
        click(auth, "发送验证码");
        waitFor(() -> texts(auth).contains("验证码已发送至 n***@mail.example。"));
        // After sending, the button is disabled and shows the 60-second countdown.
        assertFalse(auth.sendCodeButton.isEnabled());
        assertEquals("重新发送（60秒）", auth.sendCodeButton.getText().toString());
        // The wrong code is chosen so it always differs from the server's: "111111" if the real
        // code is "000000", otherwise "000000".
        auth.codeInput.setText("000000".equals(app.server.emailCode("newcomer@mail.example")) ? "111111" : "000000");
        click(auth, "注册并登录");
        waitFor(() -> texts(auth).contains("验证码错误或已过期"));
        auth.codeInput.setText(app.server.emailCode("newcomer@mail.example"));
        click(auth, "注册并登录");
        waitFor(auth::isFinishing);
        assertEquals("newcomer", session().user.username);
        // The countdown gives the button back once retry_after has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(auth.sendCodeButton.isEnabled());
        assertEquals("发送验证码", auth.sendCodeButton.getText().toString());
    }

    /**
     * A depth-first search that returns the first ImageView, taken here to be the QR image, or
     * null if there is none.
     */
    private static ImageView qrImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = qrImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void qrSignInIsApprovedFromAnotherDevice() throws Exception {
        JSONObject phone = app.createAccount("phoneowner");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, "手机扫码登录");
        waitFor(() -> auth.qrCode != null);
        String first = auth.qrCode;
        ImageView qr = qrImage(auth.getWindow().getDecorView());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertTrue(texts(auth).contains("等待手机确认授权…"));
        assertTrue(texts(auth).stream().anyMatch(t -> t.startsWith("校验码 ")));
        // Refreshing must produce a different code from the first one.
        click(auth, "刷新");
        waitFor(() -> auth.qrCode != null && !auth.qrCode.equals(first));
        // An unanswered code runs out.
        app.server.advanceClock(301);
        // Two seconds of looper time let the page's next status poll see the code expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> texts(auth).contains("二维码已失效，请刷新。"));
        // The clock is wound back so the refreshed code is not already expired.
        app.server.advanceClock(-301);
        click(auth, "刷新");
        waitFor(() -> auth.qrCode != null);
        approve(phone, auth.qrCode);
        // After approval, two seconds of looper time let the page's poll pick up the result and
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(auth::isFinishing);
        assertEquals("phoneowner", session().user.username);
    }

    /** Another app of the series that answers the link action. */
    private void installSeriesApp(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".LinkActivity");
        shadowOf(app.context.getPackageManager()).addActivityIfNotPresent(component);
        // The filter needs CATEGORY_DEFAULT because implicit startActivity only matches activities
        // declaring it.
        IntentFilter filter = new IntentFilter(AuthActivity.LINK_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void oneClickSignInThroughAnotherSeriesApp() throws Exception {
        JSONObject browser = app.createAccount("browseruser");
        installSeriesApp("com.cyvevel.browser");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, "一键授权登录");
        waitFor(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(auth).getNextStartedActivityForResult().intent;
        // The request goes to the installed series app, with this app named as the target.
        assertEquals("com.cyvevel.browser", request.getPackage());
        assertEquals("com.cyvevel.control", request.getStringExtra("target_app_id"));
        String ticket = request.getStringExtra("ticket");
        assertTrue(ticket.length() >= 43);
        // Cancelled over there: nothing happens here but a note.
        shadowOf(auth).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(texts(auth).contains("已取消一键授权"));
        click(auth, "一键授权登录");
        waitFor(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
        request = shadowOf(auth).getNextStartedActivityForResult().intent;
        approve(browser, request.getStringExtra("ticket"));
        shadowOf(auth).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(auth::isFinishing);
        assertEquals("browseruser", session().user.username);
    }

    private Intent linkRequest(String appId, String ticket) {
        return new Intent(app.context, AccountLinkActivity.class).putExtra("target_app_id", appId)
                .putExtra("target_display_name", "  浏览器  ").putExtra("ticket", ticket);
    }

    @Test
    public void approvingAnotherAppsSignIn() throws Exception {
        // The other app asks the server for a ticket; this app, signed in, approves it.
        String ticket = new ApiClient((Object) app.context).request(10, new JSONObject()).getString("ticket");
        Activity noSession = Robolectric.buildActivity(AccountLinkActivity.class, linkRequest("com.cyvevel.browser", ticket)).setup().get();
        // With no session signed in, the link page cancels and marks the link as unavailable.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noSession).getResultCode());
        assertTrue(shadowOf(noSession).getResultIntent().getBooleanExtra("link_unavailable", false));
        app.signIn("approver");
        // Once signed in, a request from an app outside the series or with a short ticket is still
        // refused, finished and marked unavailable.
        for (Intent refused : new Intent[]{linkRequest("com.other.app", ticket), linkRequest("com.cyvevel.browser", "short")}) {
            Activity activity = Robolectric.buildActivity(AccountLinkActivity.class, refused).setup().get();
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("link_unavailable", false));
        }
        AccountLinkActivity back = Robolectric.buildActivity(AccountLinkActivity.class, linkRequest("com.cyvevel.browser", ticket)).setup().get();
        assertTrue(texts(back).contains("账号：approver"));
        assertTrue(texts(back).contains("浏览器 请求使用当前账号登录，请确认后继续。"));
        click(back, "‹  返回");
        // Backing out of the confirmation page returns a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        AccountLinkActivity approve = Robolectric.buildActivity(AccountLinkActivity.class, linkRequest("com.cyvevel.browser", ticket)).setup().get();
        click(approve, "一键登录");
        waitFor(approve::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(approve).getResultCode());
        // Polling the ticket afterwards shows the server recorded the approval under the approving
        // account.
        JSONObject poll = new ApiClient((Object) app.context).request(5, new JSONObject().put("ticket", ticket));
        assertEquals("authenticated", poll.getString("status"));
        assertEquals("approver", poll.getJSONObject("user").getString("username"));
    }
}
