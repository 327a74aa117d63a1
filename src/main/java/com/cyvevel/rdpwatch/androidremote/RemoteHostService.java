package com.cyvevel.rdpwatch.androidremote;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

import app.call.SignalingSession;

/** The sharing side's service (it comes with the host issue); the members used so far. */
public final class RemoteHostService extends AccessibilityService {
    public static volatile RemoteHostService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean stopped;
    public SignalingSession session;
    public PowerManager.WakeLock wakeLock;

    public void stopSharing(String reason) {
    }

    public void handleControl(JSONObject message) {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
