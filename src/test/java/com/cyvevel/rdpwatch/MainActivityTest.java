/*
 * Starts MainActivity from a fresh install state under Robolectric and drives it by text. It
 * covers the consent page and its policy pages, the tutorial dialog and the startup login it
 * triggers, the home items, the cloud-gated role choice and the long-press back shortcut from
 * AuthActivity. Each test builds a new AppHarness, so consent, tutorial and sign-in state exist
 * only when a test writes them. The launched controller is kept so tearDown can destroy it before
 * the server stops.
 */
package com.cyvevel.rdpwatch;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static com.cyvevel.rdpwatch.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.menu.ClientType;
import app.menu.FeatureGate;

/** Jobs 1–4: consent, tutorial, the home items and the role choice, from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHarness app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // No agreeToPolicy here, so a plain launch shows the consent page first.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        app.server.stop();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void consentPageLeadsToPolicyPagesAndHomeWithTutorial() throws Exception {
        MainActivity activity = launch();
        assertTrue(texts(activity).contains("同意并继续"));
        click(activity, "阅读完整隐私政策");
        // The full policy page replaces the consent content, so its heading is the first shown
        // text.
        assertTrue(texts(activity).get(0).equals("隐私政策"));
        click(activity, "已阅读 · 返回");
        click(activity, "阅读完整用户协议");
        // System back from a policy page also returns to the consent page.
        activity.onBackPressed();
        assertTrue(texts(activity).contains("不同意并退出"));
        click(activity, "同意并继续");
        // Agreeing stores the policy record, shows home and opens the tutorial dialog because no
        // tutorial record exists yet.
        assertEquals("2026-10-06", app.context.getSharedPreferences("store_consent", 0).getString("policy", ""));
        assertTrue(texts(activity).contains("我是控制端"));
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertTrue(texts(tutorial.getWindow().getDecorView()).contains("首次使用完整教程"));
    }

    @Test
    public void disagreeLeavesTheApp() {
        MainActivity activity = launch();
        click(activity, "不同意并退出");
        assertTrue(activity.isFinishing());
        // A null default proves disagreeing wrote no policy record.
        assertNull(app.context.getSharedPreferences("store_consent", 0).getString("policy", null));
    }

    @Test
    public void readingTheTutorialRecordsItAndStartsTheStartupLoginOnce() throws Exception {
        // Policy agreed but tutorial unread, so the launch opens the tutorial dialog.
        app.agreeToPolicy(false);
        MainActivity activity = launch();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        click(tutorial.getWindow().getDecorView(), "我知道了");
        assertFalse(tutorial.isShowing());
        assertEquals("2026-10-06", app.context.getSharedPreferences("store_consent", 0).getString("tutorial", ""));
        // The anonymous app check on the stand-in passes, then the account screen opens for sign-in.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("startup_login", false));
        assertEquals("请登录统一账号后连接", activity.accountNote);
        // A second call starts nothing, so the startup login happens once per activity.
        activity.maybeStartLogin();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A relaunch with the tutorial read shows no tutorial again.
        controller.pause().stop().destroy();
        // Clearing the shadow's dialog record lets the null check below show that the relaunch
        // opened no dialog of its own.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeItemsOpenWhatTheyName() throws Exception {
        app.agreeToPolicy(true);
        MainActivity activity = launch();
        // Pairs of a home item's text and the heading its page shows first.
        String[][] pages = {{"完整使用教程", "完整教程"}, {"云手机 / 云电脑", "购买与联系"}, {"隐私政策", "隐私政策"},
                {"用户协议", "用户协议"}, {"开源许可", "开源许可"}};
        for (String[] page : pages) {
            click(activity, page[0]);
            assertEquals(page[1], texts(activity).get(0));
            assertFalse(activity.onHomeScreen);
            click(activity, "已阅读 · 返回");
            assertTrue(activity.onHomeScreen);
        }
        click(activity, "开源许可");
        // The licence page's body is its second shown text.
        String licences = texts(activity).get(1);
        assertTrue(licences.startsWith("# 开源许可"));
        assertTrue(licences.contains("Apache-2.0.txt\n") && licences.contains("BSD-3-Clause-WebRTC.txt\n"));
        activity.onBackPressed();
        // Back on home after the account entry's AuthActivity start finishes MainActivity.
        click(activity, "统一账号 · 一键授权");
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roleChoiceIsGatedByTheCloudPolicy() throws Exception {
        app.agreeToPolicy(true);
        app.signIn("gatedrole");
        MainActivity activity = launch();
        waitFor(() -> activity.accountNote.startsWith("已登录"));
        // Drops any starts from the signed-in launch, so the null check after the closed features
        // sees only what those clicks started.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, "我是控制端");
        assertTrue(texts(activity).contains("选择你有权访问的远程设备"));
        click(activity, "用户电脑远控");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户电脑远控暂未开放", shadowOf(gate).getMessage().toString());
        // Confirming the gate dialog leaves the role page in place for the next click.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(activity, "安卓手机远控");
        assertEquals("安卓手机远控暂未开放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Public RDP is open: the policy is confirmed with the server, then the RDP client starts.
        click(activity, "公网 RDP 远程桌面");
        // Starting RdpActivity waits for the server's reply, which arrives on a background thread.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RdpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server switches Android remote on; the loop's next policy sync (30 s) opens it too.
        app.server.setFeature("android_remote", true, "");
        // 30 s of looper time makes the home loop's policy sync due; the test then waits for
        // FeatureGate.gate to show the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> FeatureGate.gate.getRule(ClientType.ANDROID_REMOTE).enabled);
        click(activity, "安卓手机远控");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AndroidRemoteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "返回主页");
        assertTrue(activity.onHomeScreen);
    }

    @Test
    public void longBackFromAnotherScreenReturnsHome() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // A long press on back returns true, starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes AuthActivity.
        assertTrue(auth.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(auth.isFinishing());
        assertNotNull(home);
    }
}
