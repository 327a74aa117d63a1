/*
 * Robolectric tests of the watch side of Android remote, each on a fresh RemotePair. The first
 * test shows the device list tracking sharing, and checks that a typed code must have twelve
 * digits before any session is made. The second drives a live viewer: synthetic touches, a rotary
 * crown event, menu choices, text entry and global keys are sent, and the gestures, actions and
 * text the host service performed are read back. The same test forces a generation change that
 * replaces the peer, then disconnects. The last test checks ZoomPanState's point mapping and
 * bounds on its own, with no activity.
 */
package com.cyvevel.rdpwatch.androidremote;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.runUntil;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.call.PeerSession;
import app.call.ZoomPanState;

/** Jobs 20 and 21: the watch lists and joins the account's phone, views it and sends each kind of input. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewerTest {
    private RemotePair pair;

    @Before
    public void setUp() throws Exception {
        pair = new RemotePair();
    }

    @After
    public void tearDown() {
        pair.app.server.stop();
    }

    @Test
    public void theDeviceListFollowsSharingAndCodesMustHaveTwelveDigits() throws Exception {
        // Built before anything is shared, so its first list is the empty-list notice.
        AndroidRemoteActivity viewer = Robolectric.buildActivity(AndroidRemoteActivity.class).setup().get();
        runUntil(() -> texts(viewer).contains("暂无已激活设备，请在手机上选择“我是被控端”"));
        RemoteHostService host = pair.share();
        // The list refreshes by itself every 5 s.
        runUntil(() -> texts(viewer).contains("robolectric"));
        // After stopping, the test taps refresh instead of waiting for the periodic reload.
        host.stopSharing("已停止共享");
        click(viewer, "刷新");
        runUntil(() -> !texts(viewer).contains("robolectric"));
        // A second share for the code-entry part; pair.host now holds this new service.
        pair.share();
        // The first EditText in the page's view tree is taken as the code field.
        EditText code = find(viewer.getWindow().getDecorView(), EditText.class);
        code.setText("12345");
        click(viewer, "连接");
        assertEquals("请输入12位数字连接码", ShadowToast.getTextOfLatestToast());
        // A five-digit code gets a toast and creates no session.
        assertNull(viewer.session);
        code.setText(pair.host.pairingCode);
        // The page shows the wait until the phone's answer arrives on the next looper turn.
        viewer.connect(code.getText().toString(), "");
        assertTrue(texts(viewer).contains("等待被控端上线"));
        runUntil(() -> viewer.videoWidth > 0);
    }

    /**
     * A depth-first, pre-order search that checks the view itself before its children. It returns
     * the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a one-pointer event with the given down and event times, dispatches it, and then
     * recycles it, because MotionEvent.obtain takes it from a pool.
     */
    private static void touch(View surface, int action, float x, float y, long down, long at) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        surface.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The duration of the first stroke of the index-th gesture the host dispatched, in dispatch
     * order.
     */
    private static long strokeDuration(RemoteHostService host, int index) {
        GestureDescription gesture = shadowOf(host).getGesturesDispatched().get(index).description();
        return gesture.getStroke(0).getDuration();
    }

    @Test
    public void theViewerShowsThePhoneAndSendsEveryInput() throws Exception {
        RemoteHostService host = pair.share();
        AndroidRemoteActivity viewer = pair.view();
        assertEquals(host.screenSharer.captureHeight, viewer.videoHeight);
        assertEquals(View.GONE, viewer.statusText.getVisibility());
        // Child 1 of the video container is taken as the touch surface.
        View surface = viewer.videoContainer.getChildAt(1);
        // A landscape watch face: the phone's portrait frame is fitted with black borders.
        viewer.videoContainer.setLayoutParams(new android.widget.FrameLayout.LayoutParams(400, 300));
        // The new size only reaches the viewport after layout, so the test waits for viewWidth to
        // change.
        runUntil(() -> viewer.viewport.viewWidth == 400);
        assertEquals(1.0F, viewer.viewport.scale, 0.0F);
        long now = SystemClock.uptimeMillis();
        // Tap, then a swipe across the frame, then a long press.
        touch(surface, MotionEvent.ACTION_DOWN, 200, 150, now, now);
        touch(surface, MotionEvent.ACTION_UP, 200, 150, now, now + 40);
        // Moving the main looper 400 ms on lets any pending tap decision run before the gesture
        // count is checked; the tap then arrives as a 50 ms stroke.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        runUntil(() -> shadowOf(host).getGesturesDispatched().size() == 1);
        assertEquals(50, strokeDuration(host, 0));
        now = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 150, 50, now, now);
        touch(surface, MotionEvent.ACTION_MOVE, 250, 250, now, now + 100);
        touch(surface, MotionEvent.ACTION_UP, 250, 250, now, now + 200);
        runUntil(() -> shadowOf(host).getGesturesDispatched().size() == 2);
        // The swipe's stroke takes the 200 ms between its down and up events.
        assertEquals(200, strokeDuration(host, 1));
        now = SystemClock.uptimeMillis();
        touch(surface, MotionEvent.ACTION_DOWN, 200, 150, now, now);
        // Holding the finger down for 700 ms of looper time makes a long press, seen as a stroke
        // of more than 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(surface, MotionEvent.ACTION_UP, 200, 150, now, SystemClock.uptimeMillis());
        runUntil(() -> shadowOf(host).getGesturesDispatched().size() == 3);
        assertTrue(strokeDuration(host, 2) > 500);
        // The crown scrolls the phone with a swipe.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, 1.0F);
        // One scroll step on the rotary encoder source with AXIS_SCROLL 1.0 becomes a 300 ms swipe
        // on the phone.
        MotionEvent crown = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        surface.dispatchGenericMotionEvent(crown);
        runUntil(() -> shadowOf(host).getGesturesDispatched().size() == 4);
        assertEquals(300, strokeDuration(host, 3));
        // The menu: zoom to width (asks for 1920), text into the phone's focused field, global keys.
        viewer.actions();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(texts(menu.getWindow().getDecorView()).containsAll(List.of("触控：远端滑动", "适合屏幕", "按宽度放大", "输入文字", "返回", "主页", "最近任务", "断开连接")));
        click(menu.getWindow().getDecorView(), "按宽度放大");
        // Zooming to width puts the scale above 1.15, the point at which the viewer asks for 1920.
        // A further tap then follows before the test waits for that request.
        assertTrue(viewer.viewport.scale > 1.15F);
        touch(surface, MotionEvent.ACTION_DOWN, 10, 10, now, now);
        touch(surface, MotionEvent.ACTION_UP, 10, 10, now, now + 10);
        runUntil(() -> host.screenSharer.requestedEdge == 1920);
        // A fake window tree whose only child is editable and focused, so the host has a field to
        // put the text into.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        field.setFocused(true);
        shadowOf(root).addChild(field);
        shadowOf(host).setRootInActiveWindow(root);
        viewer.showTextInput();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("你好");
        // Confirming the dialog sends the text, and the host applies it as a set-text action whose
        // argument is checked next.
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> !shadowOf(field).getPerformedActions().isEmpty());
        assertEquals("你好", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        for (String key : new String[]{"返回", "主页", "最近任务"}) {
            viewer.actions();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), key);
        }
        runUntil(() -> shadowOf(host).getGlobalActionsPerformed().size() == 3);
        // Back, home and recents arrive as AccessibilityService global actions 1, 2 and 3.
        assertEquals(List.of(1, 2, 3), shadowOf(host).getGlobalActionsPerformed());
        // The phone drops and comes back under a new generation: the old peer goes and a fresh
        // one is built for the phone's new peer.
        PeerSession old = viewer.session.channel;
        // onJoined is the callback that gets each join state from the server; calling it by hand
        // simulates the phone's answers.
        Function1 onSignal = (Function1) viewer.session.onJoined;
        // A "waiting" state means the phone dropped, so the current peer is closed.
        onSignal.invoke(new JSONObject().put("state", "waiting"));
        assertTrue(old.closed.get());
        // A "connected" state with the next generation builds a fresh peer for it.
        onSignal.invoke(new JSONObject().put("state", "connected").put("generation", viewer.session.generation + 1)
                .put("ice_servers", new JSONArray()));
        assertNotSame(old, viewer.session.channel);
        viewer.actions();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "断开连接");
        // Disconnecting from the menu clears the session at once, and the phone then stops
        // sharing.
        assertNull(viewer.session);
        runUntil(() -> !host.sharingActive);
    }

    @Test
    public void framePointsAreNormalisedAndZoomStaysInBounds() {
        ZoomPanState viewport = new ZoomPanState();
        viewport.viewWidth = 400;
        viewport.viewHeight = 400;
        viewport.contentWidth = 1080;
        viewport.contentHeight = 2400;
        viewport.scale = 1.0F;
        // The frame is centred: the black border left of it sends nothing.
        assertNull(viewport.toNormalized(false, 10, 200));
        Pair centre = viewport.toNormalized(false, 200, 200);
        assertEquals(0.5F, (Float) centre.getFirst(), 0.001F);
        // With clamping on, a border point is pinned to the frame's edge instead of being ignored.
        Pair clamped = viewport.toNormalized(true, 10, 200);
        assertEquals(0.0F, (Float) clamped.getFirst(), 0.0F);
        viewport.resetZoom();
        // resetZoom scales the frame to fill the view's width, here 400/180 ≈ 2.22 of the fitted
        // size.
        assertEquals(400 / (viewport.fitScale() * 1080), viewport.scale, 0.01F);
        assertTrue(viewport.maxScale() <= 8.0F && viewport.maxScale() >= 1.0F);
        viewport.panY = 100000;
        viewport.clampPan();
        // Even after a huge downward pan, clampPan keeps the offset at no more than 400 − 0.18·400
        // = 328 px.
        assertTrue(viewport.offsetY() <= 400 - 0.18F * 400 + 0.01F);
    }
}
