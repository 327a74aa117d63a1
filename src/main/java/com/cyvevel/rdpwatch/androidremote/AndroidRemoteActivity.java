/*
 * Runs one of two roles chosen by the "host" extra. As viewer it asks the repository for the
 * account's phones or takes a 12-digit code, then joins a room through a SignalingSession whose
 * peer channel carries pointer, global-action and text messages as JSON, while updateViewport
 * places the video by the zoom-and-pan state. As host it builds a setup page from the
 * RemoteHostService instance and the notification permission, runs the account policy check, and
 * hands the capture grant from onActivityResult to the service. handler carries the posted page
 * tasks, and showDeviceList and connect clear it before changing screen.
 */
package com.cyvevel.rdpwatch.androidremote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ui.RemoteTask;
import app.auth.ui.SessionRepository;
import app.call.ActivityTask;
import app.call.PeerSession;
import app.call.RemoteEventHandler;
import app.call.RemoteVideoView;
import app.call.SignalingSession;
import app.call.TextSendListener;
import app.call.ZoomPanState;
import app.keyboard.RemoteActionDialog;
import app.menu.BaseActivity;
import app.menu.DispatchTask;
import app.menu.MenuActionTask;
import app.menu.RemoteMessageHandler;
import app.menu.ViewBuilder;

/**
 * Android remote control. As viewer: the account's activated phones (refreshed every 5 s), or a
 * 12-digit code, then the phone's screen with touch input. As host (extra host=true): the steps
 * that make this phone shareable, activation, and the sharing status with its code.
 */
public final class AndroidRemoteActivity extends BaseActivity {
    public static int INITIAL_VALUE;
    /**
     * The only request code onActivityResult acts on: the screen-capture grant.
     */
    private static final int CAPTURE_REQUEST = 71;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zoom and pan for the remote video; updateViewport turns it into frameSink's size and
     * translation.
     */
    public final ZoomPanState viewport = new ZoomPanState();
    public boolean hostMode;
    public SessionRepository repository;
    public SignalingSession session;
    /** Pan mode: one finger moves the view instead of swiping the phone. */
    public boolean paused;
    public volatile int videoWidth;
    public volatile int videoHeight;
    public boolean needsViewportUpdate;
    public TextView statusText;
    public FrameLayout videoContainer;
    public RemoteVideoView frameSink;
    public float lastTouchX = Float.NaN;
    public float lastTouchY = Float.NaN;
    private LinearLayout deviceList;
    private TextView hostStatus;

    /**
     * Sends {type, x, y} on the peer channel; when the session or its channel is null the event is
     * dropped without error.
     */
    public static void sendPointerEvent(AndroidRemoteActivity activity, String type, Pair point) {
        SignalingSession session = activity.session;
        PeerSession peer = session == null ? null : session.channel;
        if (peer != null) {
            try {
                peer.sendJson(new JSONObject().put("type", type).put("x", point.getFirst()).put("y", point.getSecond()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host=true leads to the setup page; without the extra the viewer's device list opens.
        this.hostMode = getIntent().getBooleanExtra("host", false);
        this.repository = new SessionRepository((Context) this);
        if (this.hostMode) {
            // Host mode starts from a task posted to the main handler, so it runs after onCreate
            // has returned.
            this.handler.post(new ActivityTask(this, 1));
        } else {
            showDeviceList();
        }
    }

    // ---- viewer

    private void showDeviceList() {
        ViewGroup page = ViewBuilder.buildScreenWithDefaults(this, "连接安卓", "本人已激活设备", 8);
        this.deviceList = new LinearLayout(this);
        this.deviceList.setOrientation(LinearLayout.VERTICAL);
        this.deviceList.addView(ViewBuilder.createText(this, "正在获取设备列表…", 11.0F, ViewBuilder.colorSubtle, true));
        page.addView(this.deviceList);
        page.addView(ViewBuilder.makeButton(this, "刷新", false, () -> {
            requestDeviceList();
            return Unit.INSTANCE;
        }));
        page.addView(ViewBuilder.makeHeader(this, "使用数字连接码"));
        EditText code = new EditText(this);
        code.setHint("12位数字连接码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setTextColor(ViewBuilder.colorText);
        page.addView(code);
        page.addView(ViewBuilder.makeButton(this, "连接", true, () -> {
            String digits = code.getText().toString().trim();
            // Exactly 12 digits after trimming; anything else only shows a toast and nothing is
            // joined.
            if (!digits.matches("[0-9]{12}")) {
                showToast("请输入12位数字连接码");
            } else {
                // A code connect passes an empty room, while a list tap passes an empty code.
                connect(digits, "");
            }
            return Unit.INSTANCE;
        }));
        // Earlier posts are cleared so only one task 0 is pending after the list is rebuilt.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.post(new ActivityTask(this, 0));
    }

    public void requestDeviceList() {
        try {
            // Posts an {"op":"devices"} request through the repository; RemoteEventHandler code 4
            // receives the result.
            this.repository.postTask(new RemoteEventHandler(this, 4), new DispatchTask(this.repository, new JSONObject().put("op", "devices"), 4));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The list answer; a tap on a phone connects to its room. */
    public void showDevices(JSONArray devices, String error) {
        // A late answer is ignored once the list is gone or a connection has started, so it cannot
        // redraw over the viewer screen.
        if (this.deviceList == null || this.session != null) {
            return;
        }
        this.deviceList.removeAllViews();
        // An error replaces the whole list with its text.
        if (error != null) {
            this.deviceList.addView(ViewBuilder.createText(this, error, 11.0F, ViewBuilder.colorSubtle, true));
            return;
        }
        if (devices == null || devices.length() == 0) {
            this.deviceList.addView(ViewBuilder.createText(this, "暂无已激活设备，请在手机上选择“我是被控端”", 11.0F, ViewBuilder.colorSubtle, true));
            return;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            // Each button captures its own room, so a tap joins that phone; a missing room becomes
            // an empty string.
            String room = device.optString("room");
            // A device without a name is shown as 安卓设备.
            this.deviceList.addView(ViewBuilder.makeButton(this, device.optString("name", "安卓设备"), false, () -> {
                connect("", room);
                return Unit.INSTANCE;
            }));
        }
    }

    /** Joins the phone's room; the viewer is built once the phone is there. */
    public void connect(String code, String room) {
        // Pending list tasks are dropped, so the device list does not keep refreshing behind the
        // viewer.
        this.handler.removeCallbacksAndMessages(null);
        ViewGroup page = ViewBuilder.buildScreenWithDefaults(this, "连接安卓", null, 12);
        this.statusText = ViewBuilder.createText(this, "等待被控端上线", 12.0F, ViewBuilder.colorAccentLight, true);
        page.addView(this.statusText);
        page.addView(ViewBuilder.makeButton(this, "断开连接", false, () -> {
            disconnect();
            return Unit.INSTANCE;
        }));
        // Signaling messages are routed to onSignal, bound here by name and JVM signature; false
        // is passed as the second argument, unlike any host-side use.
        this.session = new SignalingSession(this, false,
                new RemoteMessageHandler(1, this, AndroidRemoteActivity.class, "onSignal", "onSignal(Lorg/json/JSONObject;)V", 0, 0, 1),
                new RemoteEventHandler(this, 5));
        try {
            // Exactly one of code and room is non-empty, as the two callers above pass them.
            this.session.join(code, room);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the room and goes back to the device list. */
    public void disconnect() {
        // The session is closed before the renderer is released and the view references are
        // dropped.
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        if (this.frameSink != null) {
            this.frameSink.renderer.release();
            this.frameSink = null;
        }
        this.videoContainer = null;
        this.statusText = null;
        // Clears a keep-screen-on flag a viewer session may have set.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While the activity is finishing the list is not rebuilt.
        if (!isFinishing()) {
            showDeviceList();
        }
    }

    /** Sizes and places the video as zoom and pan say. */
    public void updateViewport() {
        if (this.frameSink == null) {
            return;
        }
        // Size is the scaled video size rounded to whole pixels, e.g. 1280.4×720.6 becomes
        // 1280×721; the view is pinned top-start and moved by the pan offsets.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(this.viewport.scaledWidth()),
                Math.round(this.viewport.scaledHeight()), Gravity.TOP | Gravity.START);
        this.frameSink.setLayoutParams(params);
        this.frameSink.setTranslationX(this.viewport.offsetX());
        this.frameSink.setTranslationY(this.viewport.offsetY());
    }

    public void togglePan() {
        // paused here means pan mode; switching it sends nothing to the phone, it only changes
        // what a one-finger move does.
        this.paused = !this.paused;
        showToast("触控：" + touchLabel());
    }

    private String touchLabel() {
        return this.paused ? "平移画面" : "远端滑动";
    }

    /** The floating button's menu. */
    public void actions() {
        List extras = new ArrayList();
        // These extra entries send Android global actions (back, home, recents) over the peer
        // channel.
        extras.add(new Pair("返回", (Function0) () -> global("back")));
        extras.add(new Pair("主页", (Function0) () -> global("home")));
        extras.add(new Pair("最近任务", (Function0) () -> global("recents")));
        new RemoteActionDialog(this, this::touchLabel,
                new MenuActionTask(0, this, AndroidRemoteActivity.class, "togglePan", "togglePan()V", 0, 0, 14),
                () -> {
                    // This zoom action sets scale 1 and zero pan directly, while the next one
                    // defers to resetZoom; both then re-place the video.
                    this.viewport.scale = 1.0F;
                    this.viewport.panX = 0.0F;
                    this.viewport.panY = 0.0F;
                    updateViewport();
                    return Unit.INSTANCE;
                },
                () -> {
                    this.viewport.resetZoom();
                    updateViewport();
                    return Unit.INSTANCE;
                },
                new MenuActionTask(0, this, AndroidRemoteActivity.class, "showTextInput", "showTextInput()V", 0, 0, 16),
                () -> {
                    disconnect();
                    return Unit.INSTANCE;
                },
                "按宽度放大", "输入文字", "断开连接", extras).show();
    }

    private Object global(String action) {
        // Without a channel the action is dropped; Unit is always returned so the method fits a
        // Function0.
        PeerSession peer = this.session == null ? null : this.session.channel;
        if (peer != null) {
            try {
                peer.sendJson(new JSONObject().put("type", "global").put("action", action));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return Unit.INSTANCE;
    }

    public void showTextInput() {
        EditText input = new EditText(this);
        input.setHint("发送到手机的文字");
        // TextSendListener reads the field only when 发送 is tapped.
        new AlertDialog.Builder(this).setTitle("输入文字").setView(input)
                .setPositiveButton("发送", new TextSendListener(this, input)).setNegativeButton("取消", null).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---- host

    /** The host page: the permission steps, then activation and the sharing status. */
    public void showHostUi() {
        RemoteHostService service = RemoteHostService.instance;
        // A service that exists but is stopped counts as not sharing.
        boolean sharing = service != null && !service.stopped;
        // The pairing-code line is appended only while sharing with a non-empty code.
        String status = service == null ? "请先开启无障碍服务" : service.status
                + (sharing && !service.pairingCode.isEmpty() ? "\n连接码 " + service.pairingCode : "");
        // Below API 33 posting notifications needs no runtime permission.
        boolean notifications = Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        // The page is rebuilt only when a step changed; otherwise just the status is refreshed.
        String steps = (service != null) + "/" + sharing + "/" + notifications;
        if (this.hostStatus != null && steps.equals(this.hostStatus.getTag())) {
            this.hostStatus.setText(status);
            return;
        }
        ViewGroup page = ViewBuilder.buildScreenWithDefaults(this, "我是被控端", "安卓手机屏幕共享", 8);
        this.hostStatus = ViewBuilder.createText(this, status, 12.0F, ViewBuilder.colorAccentLight, true);
        this.hostStatus.setTag(steps);
        page.addView(this.hostStatus);
        // While sharing only the stop button is offered; the setup steps are skipped.
        if (sharing) {
            page.addView(ViewBuilder.makeButton(this, "停止共享", true, () -> {
                RemoteHostService running = RemoteHostService.instance;
                if (running != null) {
                    running.stopSharing("已停止共享");
                }
                // Rebuilt right away so the page drops back to the setup steps.
                showHostUi();
                return Unit.INSTANCE;
            }));
            return;
        }
        page.addView(ViewBuilder.makeHeader(this, "1. 打开无障碍"));
        page.addView(ViewBuilder.makeButton(this, service != null ? "无障碍已开启" : "去开启无障碍", false, () -> {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return Unit.INSTANCE;
        }));
        page.addView(ViewBuilder.makeHeader(this, "2. 允许通知"));
        page.addView(ViewBuilder.makeButton(this, notifications ? "通知已允许" : "去允许通知", false, () -> {
            if (Build.VERSION.SDK_INT >= 33) {
                // The permission result uses request code 72, which onActivityResult ignores.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 72);
            }
            return Unit.INSTANCE;
        }));
        page.addView(ViewBuilder.makeHeader(this, "3. 电池优化与自启动（可选）"));
        page.addView(ViewBuilder.makeButton(this, "电池优化设置", false, () -> {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            return Unit.INSTANCE;
        }));
        page.addView(ViewBuilder.makeButton(this, "确认激活并共享屏幕", true, () -> {
            activate();
            return Unit.INSTANCE;
        }));
    }

    /** The account's app policy first; capture is asked for only when it and the gate allow it. */
    private void activate() {
        // Without the accessibility service instance there is nothing that could share the screen.
        if (RemoteHostService.instance == null) {
            showToast("请先开启无障碍服务");
            return;
        }
        SessionRepository check = new SessionRepository((Context) this);
        // A separate repository instance is created just for this policy check.
        check.postTask(new app.menu.ActivityTask(check, this, 2), new RemoteTask(check, 2));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST) {
            return;
        }
        RemoteHostService service = RemoteHostService.instance;
        // A refused or empty grant never reaches the service.
        if (resultCode != Activity.RESULT_OK || data == null) {
            showToast("未获得录屏授权");
        } else if (service == null) {
            showToast("请先开启无障碍服务");
        } else {
            // The grant's result code and data go to the service, and the page is rebuilt to show
            // the sharing state.
            service.startSharing(resultCode, data);
            showHostUi();
        }
    }

    @Override
    public void onBackPressed() {
        // Back while viewing leaves the room and returns to the list; in host mode or on the list
        // the activity closes normally.
        if (!this.hostMode && this.session != null) {
            disconnect();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Pending tasks are dropped before the session and repository are shut down, so none runs
        // against them.
        this.handler.removeCallbacksAndMessages(null);
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        this.repository.shutdown();
        super.onDestroy();
    }
}
