/*
 * Robolectric tests of the phone side of Android remote, each run against a fresh RemotePair. The
 * first test follows the host page from start to finish. Activation is refused until the
 * accessibility service exists. The screen-capture request then returns OK, and the service
 * publishes a pairing code on the page and in its foreground notification. The watch connects
 * through RemotePair.view, and control messages sent to the service turn into gestures and a
 * larger capture. Stopping from the page then takes the phone off the watch's device list. The
 * second test runs each stop cause through stoppedBy and checks the status each one leaves.
 */
package com.cyvevel.rdpwatch.androidremote;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.runUntil;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.cyvevel.rdpwatch.MainActivity;

/** Jobs 22 and 23: the phone activates sharing from its page, serves a viewer, and every stop cause ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp-xxhdpi")
public class RemoteHostTest {
    private RemotePair pair;

    @Before
    public void setUp() throws Exception {
        // A new pair for each test, so sign-in, the feature flag and server state never carry over
        // from one test to the next.
        pair = new RemotePair();
    }

    @After
    public void tearDown() {
        // The harness server belongs to this test's pair and is stopped here whether the test
        // passed or failed.
        pair.app.server.stop();
    }

    @Test
    public void activatingFromTheHostPageSharesAndFollowsTheViewer() throws Exception {
        // The "host" extra opens the sharing page; the list page built further down gets no extra.
        AndroidRemoteActivity page = Robolectric.buildActivity(AndroidRemoteActivity.class,
                new Intent().putExtra("host", true)).setup().get();
        runUntil(() -> texts(page).contains("去开启无障碍"));
        // This tap comes before any accessibility service instance exists, so it only gives a
        // toast and starts no capture request.
        click(page, "确认激活并共享屏幕");
        assertEquals("请先开启无障碍服务", ShadowToast.getTextOfLatestToast());
        // Creating the service instance is what the page then reports as accessibility being on.
        RemoteHostService service = Robolectric.setupService(RemoteHostService.class);
        runUntil(() -> texts(page).contains("无障碍已开启"));
        click(page, "确认激活并共享屏幕");
        // The capture permission is asked for through startActivityForResult, which can land on a
        // later looper turn, so the test polls until it is recorded.
        runUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(71, capture.requestCode);
        // Only an OK result lets the service start sharing; an empty data intent is enough for the
        // shadowed projection.
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // The pairing code stays empty until sharing is registered, and the page text and
        // notification below both embed it.
        runUntil(() -> !service.pairingCode.isEmpty());
        runUntil(() -> texts(page).contains("已激活 · 等待同账号控制端连接\n连接码 " + service.pairingCode));
        assertEquals(77, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(77);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(service.pairingCode));
        assertEquals("停止共享", shown.actions[0].title.toString());
        // The capture keeps the long edge at 1280 until the viewer asks for more.
        assertEquals(1280, Math.max(service.screenSharer.captureWidth, service.screenSharer.captureHeight));
        // view() reads pair.host, so the page-created service must be stored there first because
        // share() was not used.
        pair.host = service;
        pair.view();
        assertTrue(service.sharingActive);
        assertEquals("已建立加密连接", service.status);
        service.handleControl(new JSONObject().put("type", "quality").put("maxEdge", 1920));
        assertEquals(1920, Math.max(service.screenSharer.captureWidth, service.screenSharer.captureHeight));
        // The double tap gives two dispatched gestures (indices 0 and 1, the second starting at
        // 120 ms) and the swipe gives the third. The swipe's requested 9000 ms arrives as a 3000
        // ms stroke.
        service.handleControl(new JSONObject().put("type", "double").put("x", 0.5).put("y", 0.5));
        service.handleControl(new JSONObject().put("type", "swipe").put("x", 0).put("y", 0).put("x2", 2).put("y2", 1).put("duration", 9000));
        assertEquals(3, shadowOf(service).getGesturesDispatched().size());
        assertEquals(120, shadowOf(service).getGesturesDispatched().get(1).description().getStroke(0).getStartTime());
        assertEquals(3000, shadowOf(service).getGesturesDispatched().get(2).description().getStroke(0).getDuration());
        // The watch's HTTP executor is kept before stopping, so its later shutdown can be awaited.
        ExecutorService viewerCalls = (ExecutorService) pair.viewer.session.httpClient.draftStore;
        click(page, "停止共享");
        assertEquals("已停止共享", service.status);
        assertTrue(texts(page).contains("确认激活并共享屏幕"));
        // Once the dropped watch's leave is answered, the device list it loads no longer holds the phone.
        runUntil(viewerCalls::isShutdown);
        AndroidRemoteActivity list = Robolectric.buildActivity(AndroidRemoteActivity.class).setup().get();
        runUntil(() -> !texts(list).contains("正在获取设备列表…"));
        assertTrue(texts(list).contains("暂无已激活设备，请在手机上选择“我是被控端”"));
    }

    /** Starts sharing, runs the cause, and returns the status it left. */
    private String stoppedBy(Runnable cause) throws Exception {
        // share() also stores the new service in pair.host, which is what each cause below acts
        // on.
        RemoteHostService service = pair.share();
        cause.run();
        runUntil(() -> service.stopped);
        // A stopped service must also have dropped its session, not just set the flag.
        assertEquals(null, service.session);
        return service.status;
    }

    @Test
    public void everyStopCauseEndsSharingAndSaysWhy() throws Exception {
        // Each call shares anew, so every cause meets a live session. The first cause is the
        // "stop" start command.
        assertEquals("已在通知中停止共享", stoppedBy(() -> pair.host.onStartCommand(new Intent().setAction("stop"), 0, 1)));
        assertEquals("录屏授权已结束，已停止共享", stoppedBy(() -> pair.host.screenSharer.capturer.stopProjection()));
        assertEquals("无障碍服务已关闭，已停止共享", stoppedBy(() -> pair.host.onUnbind(new Intent())));
        // 601 seconds of server time end the session. The clock is wound back next so later shares
        // are not judged against the advanced clock.
        assertEquals("连接已结束，请重新创建会话", stoppedBy(() -> pair.app.server.advanceClock(601)));
        pair.app.server.advanceClock(-601);
        // The home loop's policy sync turns Android remote off while the phone shares.
        assertEquals("安卓手机远控已关闭", stoppedBy(() -> {
            // The server switches the feature off with the message the phone is expected to show,
            // and launching the home activity runs the sync that applies it.
            pair.app.server.setFeature("android_remote", false, "安卓手机远控已关闭");
            Robolectric.buildActivity(MainActivity.class).setup();
        }));
    }
}
