package com.cyvevel.rdpwatch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

import app.auth.ui.SessionRepository;
import app.menu.BaseActivity;

/** The RDP client (its screens come with the RDP issues); the members the shared code uses so far. */
public final class RdpActivity extends BaseActivity {
    public static int DEFAULT_ID;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final AtomicLong pendingFrameCount = new AtomicLong();
    public final AtomicLong frameCount = new AtomicLong();
    public SessionRepository client;
    public String openWindowId = "";
    public boolean resumed;
    public float floatingActionX = Float.NaN;
    public float floatingActionY = Float.NaN;

    public void resetToConnection() {
    }
}
