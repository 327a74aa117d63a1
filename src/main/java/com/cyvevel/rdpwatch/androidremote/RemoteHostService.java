package com.cyvevel.rdpwatch.androidremote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONObject;
import org.webrtc.PlatformHelper;

import com.cyvevel.control.R;

import app.call.HostMessageHandler;
import app.call.ScreenStreamer;
import app.call.SignalingSession;
import app.call.ViewToggleTask;
import app.menu.RemoteMessageHandler;
import app.ui.PollingTask;

/**
 * The sharing side: an accessibility service (the gestures need one) that, once the user
 * activated sharing and allowed screen capture, keeps a signaling room open, streams the screen to
 * a same-account viewer and carries out its input. Sharing stops from the app, the notification,
 * a revoked capture, accessibility turned off, the feature gate, or the room ending.
 */
public final class RemoteHostService extends AccessibilityService {
    public static volatile RemoteHostService instance;
    private static final int NOTIFICATION_ID = 77;
    private static final String CHANNEL = "remote_share";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean stopped = true;
    public volatile boolean sharingActive;
    public volatile long startedAt = -1L;
    public String pairingCode = "";
    public volatile String status = "未激活";
    public SignalingSession session;
    public ScreenStreamer screenSharer;
    public PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rdpwatch:share");
        this.wakeLock.setReferenceCounted(false);
    }

    @Override
    public void onServiceConnected() {
        instance = this;
    }

    /** Starts sharing with the screen capture grant the user just gave. */
    public void startSharing(int resultCode, Intent projectionData) {
        if (!this.stopped) {
            return;
        }
        this.stopped = false;
        this.startedAt = -1L;
        this.pairingCode = "";
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        PlatformHelper.showForeground(this, notification("已激活 · 等待同账号控制端连接"));
        this.wakeLock.acquire(21600000L);
        this.handler.postDelayed(new PollingTask(3, this), 10800000L);
        this.screenSharer = new ScreenStreamer(this, projectionData, new ViewToggleTask(this));
        this.session = new SignalingSession(this, true,
                new RemoteMessageHandler(1, this, RemoteHostService.class, "onSignal", "onSignal(Lorg/json/JSONObject;)V", 0, 0, 4),
                new HostMessageHandler(this, 0));
        try {
            this.session.join("", "");
        } catch (Exception e) {
            stopSharing("无法创建共享会话");
            return;
        }
        setStatus("已激活 · 等待同账号控制端连接");
    }

    private Notification notification(String text) {
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, RemoteHostService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, AndroidRemoteActivity.class).putExtra("host", true),
                PendingIntent.FLAG_IMMUTABLE);
        String code = this.pairingCode == null || this.pairingCode.isEmpty() ? "" : " · 连接码 " + this.pairingCode;
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_remote_host).setContentTitle("远程桌面LINK · 屏幕共享")
                .setContentText(text + code).setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "停止共享", stop).build()).build();
    }

    /** Kept for the host page, and shown in the notification while sharing. */
    public void setStatus(String text) {
        this.status = text;
        if (!this.stopped) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
        }
    }

    /** Ends sharing once; the reason stays as the status. */
    public void stopSharing(String reason) {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.sharingActive = false;
        this.handler.removeCallbacksAndMessages(null);
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        if (this.screenSharer != null) {
            this.screenSharer.dispose();
            this.screenSharer = null;
        }
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        this.status = reason;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSharing("已在通知中停止共享");
        }
        return START_NOT_STICKY;
    }

    /** A viewer's message from the control channel, on the main thread. */
    public void handleControl(JSONObject message) {
        if (this.stopped || !this.sharingActive) {
            return;
        }
        switch (message.optString("type")) {
            case "tap":
                stroke(message.optDouble("x"), message.optDouble("y"), message.optDouble("x"), message.optDouble("y"), 0, 50);
                break;
            case "double":
                stroke(message.optDouble("x"), message.optDouble("y"), message.optDouble("x"), message.optDouble("y"), 0, 50);
                stroke(message.optDouble("x"), message.optDouble("y"), message.optDouble("x"), message.optDouble("y"), 120, 50);
                break;
            case "long":
                stroke(message.optDouble("x"), message.optDouble("y"), message.optDouble("x"), message.optDouble("y"), 0,
                        ViewConfiguration.getLongPressTimeout() + 150);
                break;
            case "swipe":
                stroke(message.optDouble("x"), message.optDouble("y"), message.optDouble("x2"), message.optDouble("y2"), 0,
                        Math.max(50L, Math.min(3000L, message.optLong("duration", 300))));
                break;
            case "text":
                setFocusedText(message.optString("text"));
                break;
            case "quality":
                if (this.screenSharer != null) {
                    this.screenSharer.setRequestedEdge(message.optInt("maxEdge", 1280));
                }
                break;
            case "global":
                performGlobalAction(globalAction(message.optString("action")));
                break;
            default:
                break;
        }
    }

    private static int globalAction(String action) {
        switch (action) {
            case "home":
                return GLOBAL_ACTION_HOME;
            case "recents":
                return GLOBAL_ACTION_RECENTS;
            default:
                return GLOBAL_ACTION_BACK;
        }
    }

    /** One finger from (x, y) to (x2, y2), in fractions of the captured screen. */
    private void stroke(double x, double y, double x2, double y2, long delay, long duration) {
        DisplayMetrics metrics = new DisplayMetrics();
        getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        Path path = new Path();
        path.moveTo(px(x, metrics.widthPixels), px(y, metrics.heightPixels));
        path.lineTo(px(x2, metrics.widthPixels), px(y2, metrics.heightPixels));
        dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, delay, duration)).build(),
                null, null);
    }

    private static float px(double fraction, int size) {
        return (float) (Math.max(0.0, Math.min(1.0, fraction)) * (size - 1));
    }

    /** Typed text replaces the text of the focused input field. */
    private void setFocusedText(String text) {
        AccessibilityNodeInfo focused = focusedField(getRootInActiveWindow());
        if (focused != null) {
            Bundle arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
            focused.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        }
    }

    private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo node) {
        if (node == null || node.isFocused() && node.isEditable()) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focusedField(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopSharing("无障碍服务已关闭，已停止共享");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopSharing("无障碍服务已关闭，已停止共享");
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
