/*
 * Moves one activity between three screens tracked in state: the connection form, settings, and a
 * remote session built by openRemoteWindow. A session owns an RdpSession connected on its own
 * thread and an RdpView drawn from it; onPause and onResume switch frame updates, and onStop ends
 * the session through resetToConnection, recording it so onStart can tell the user.
 * resetToConnection is the one teardown path shared by Back, the menu, onStop and onDestroy.
 * updateDesktopSize hands view work to the UI thread with runOnUiThread, and the shared flags are
 * volatile.
 */
package com.cyvevel.rdpwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import app.auth.ui.SessionRepository;
import app.keyboard.ConnectionFormView;
import app.keyboard.KeyboardDialog;
import app.keyboard.RdpView;
import app.keyboard.RemoteActionDialog;
import app.keyboard.SettingsView;
import app.menu.ActivityTask2;
import app.menu.BaseActivity;
import app.menu.ConnectionState;
import app.menu.MenuActionTask;
import app.menu.RemoteMessageHandler;
import app.menu.RemoteResultHandler;
import app.menu.SendStatusClickListener;
import app.menu.ViewBuilder;
import app.model.ConnectionProfile;
import app.model.ShortcutCatalog;
import app.model.ShortcutDefinition;
import app.model.TouchMode;
import app.session.RdpSession;
import app.session.SessionCallback;
import app.ui.PollingTask;
import app.update.verify.UpdateHelper;
import org.webrtc.SizeUpdateRunnable;

/**
 * The RDP client: the connection form, its settings and the session screen (the remote desktop,
 * a hint strip and the floating action button). Leaving the app releases the Windows connection;
 * coming back shows the form filled from the saved, encrypted profile for a one-tap reconnect.
 */
public final class RdpActivity extends BaseActivity implements SessionCallback {
    public static final int DEFAULT_ID = 0;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Zeroed at the start of each session; atomic so they can be updated from threads other than
     * the UI thread.
     */
    public final AtomicLong frameCounter = new AtomicLong();
    public final AtomicLong byteCounter = new AtomicLong();
    /**
     * PollingTask code 2 runs once on every resume; it is removed from uiHandler before that run
     * and on pause, so no queued copy outlives visibility.
     */
    private final PollingTask pollTask = new PollingTask(2, this);
    public SessionRepository preferences;
    /**
     * Shut down in onDestroy; preferences holds the form data, touch mode and keep_awake setting.
     */
    public SessionRepository client;
    public String openWindowId = "";
    /**
     * CONNECTION, SETTINGS or SESSION; decides what Back, onStop and applyFullscreen do.
     */
    public volatile ConnectionState state = ConnectionState.CONNECTION;
    public volatile boolean destroyed;
    public volatile boolean resumed;
    public volatile boolean visible;
    public volatile boolean backgrounded;
    public volatile boolean finishing;
    public volatile boolean sessionActive;
    public volatile int pixelCount;
    public RdpSession session;
    public RdpView rdpView;
    public TextView hintView;
    public Dialog connectionPanel;
    public Dialog actionDialog;
    /**
     * NaN when no position is known; passed to addFloatingMenuButton for each new session.
     */
    public float floatingActionX = Float.NaN;
    public float floatingActionY = Float.NaN;
    /**
     * Set when onStop ends a session, so the next onStart shows one toast and clears it.
     */
    private boolean releasedInBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = new SessionRepository(this);
        this.client = new SessionRepository((Context) this);
        showConnection();
    }

    /** The connection form; "连接" ends in openRemoteWindow, "设置" in showSettings. */
    public void showConnection() {
        this.state = ConnectionState.CONNECTION;
        // The two handlers are function objects bound by name and JVM signature to
        // openRemoteWindow and showSettings on this activity.
        setContentView(new ConnectionFormView(this, this.preferences,
                new RemoteMessageHandler(1, this, RdpActivity.class, "openRemoteWindow", "openRemoteWindow(Lapp/model/ConnectionProfile;)V", 0, 0, 0),
                new MenuActionTask(0, this, RdpActivity.class, "showSettings", "showSettings()V", 0, 0, 4)));
    }

    public void showSettings() {
        this.state = ConnectionState.SETTINGS;
        // SettingsView's back action returns to the connection form.
        setContentView(new SettingsView(this, this.preferences, this::showConnection));
    }

    /** Starts a session for the profile the form checked and stored. */
    public void openRemoteWindow(ConnectionProfile profile) {
        this.state = ConnectionState.SESSION;
        // sessionActive and finishing mark the session as live until resetToConnection flips both.
        this.sessionActive = true;
        this.finishing = false;
        this.frameCounter.set(0L);
        this.byteCounter.set(0L);
        // Starts from the requested size, e.g. 1920×1080 gives 2073600, and is replaced whenever
        // updateDesktopSize is called.
        this.pixelCount = profile.desktopWidth * profile.desktopHeight;
        this.session = new RdpSession(this, profile, this);
        this.rdpView = new RdpView(this, this.session);
        this.rdpView.setTouchMode(this.preferences.getTouchMode());
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        // -1 is MATCH_PARENT in both directions, so the desktop view fills the container.
        container.addView(this.rdpView, new FrameLayout.LayoutParams(-1, -1));
        this.hintView = ViewBuilder.createText(this, "", 11.0F, Color.WHITE, true);
        this.hintView.setBackgroundColor(Color.argb(170, 0, 0, 0));
        this.hintView.setPadding(ViewBuilder.dp(this, 8), ViewBuilder.dp(this, 4), ViewBuilder.dp(this, 8), ViewBuilder.dp(this, 4));
        // Full width (-1), wrap-content height (-2), pinned to the top over the desktop.
        container.addView(this.hintView, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        UpdateHelper.addFloatingMenuButton(container,
                new MenuActionTask(0, this, RdpActivity.class, "actions", "actions()V", 0, 0, 5),
                new MenuActionTask(0, this, RdpActivity.class, "toggleTouchMode", "toggleTouchMode()V", 0, 0, 6),
                this.floatingActionX, this.floatingActionY, new RemoteResultHandler(this, 0));
        setContentView(container);
        applyFullscreen();
        this.rdpView.requestFocus();
        showHint("正在连接…");
        // The local keeps the thread connecting this session even if the field is later replaced
        // or nulled; the connect runs on its own named thread, not the UI thread.
        RdpSession started = this.session;
        new Thread(started::connect, "rdp-watch-connect").start();
    }

    /** Ends the session (if any) and shows the form again; safe to call more than once. */
    public void resetToConnection() {
        // Flags change first, so readers on other threads see the session as ending before it is
        // closed.
        this.finishing = true;
        this.sessionActive = false;
        this.state = ConnectionState.CONNECTION;
        dismiss(this.connectionPanel);
        dismiss(this.actionDialog);
        if (this.rdpView != null) {
            // Frame updates stop before close, so the view stops drawing from the session being
            // closed.
            this.rdpView.setFrameUpdatesEnabled(false);
        }
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
        this.rdpView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hint hides are posted with hintView as token, so this drops only them; when no session
        // ever ran, hintView is null and this clears every pending callback on uiHandler.
        this.uiHandler.removeCallbacksAndMessages(this.hintView);
        // During onDestroy the form is not rebuilt.
        if (!this.destroyed) {
            showConnection();
        }
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Full screen, bars back on a swipe; the screen stays on during a session when the setting says so. */
    public void applyFullscreen() {
        ViewBuilder.hideSystemBars(this);
        // keep_awake counts as true when it was never set.
        boolean keepAwake = ((SharedPreferences) this.preferences.preferences).getBoolean("keep_awake", true);
        if (this.state == ConnectionState.SESSION && keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Shows a line over the desktop for a few seconds. */
    public void showHint(String message) {
        if (this.hintView == null) {
            return;
        }
        this.hintView.setText(message);
        this.hintView.setVisibility(View.VISIBLE);
        // A new hint cancels the previous hide, so the latest message gets its full 2.5 s.
        this.uiHandler.removeCallbacksAndMessages(this.hintView);
        // Posting with hintView as token lets the next hint and resetToConnection cancel this
        // pending hide.
        this.uiHandler.postAtTime(new ActivityTask2(this, 2), this.hintView, android.os.SystemClock.uptimeMillis() + 2500L);
    }

    /** The remote desktop's size; the view refits on the UI thread. */
    public void updateDesktopSize(int width, int height) {
        // Stored at once on the caller's thread; only the view refit goes to the UI thread.
        this.pixelCount = width * height;
        runOnUiThread(new SizeUpdateRunnable(this, width, height, 2));
    }

    /** The floating button's menu. */
    public void actions() {
        if (this.rdpView == null) {
            return;
        }
        RemoteActionDialog dialog = new RemoteActionDialog(this,
                new MenuActionTask(0, this, RdpActivity.class, "touchModeLabel", "touchModeLabel()Ljava/lang/String;", 0, 0, 15),
                new MenuActionTask(0, this, RdpActivity.class, "toggleTouchMode", "toggleTouchMode()V", 0, 0, 6),
                new MenuActionTask(0, this, RdpActivity.class, "fitToScreen", "fitToScreen()V", 0, 0, 9),
                new MenuActionTask(0, this, RdpActivity.class, "openKeyboard", "openKeyboard()V", 0, 0, 8),
                new MenuActionTask(0, this, RdpActivity.class, "showShortcuts", "showShortcuts()V", 0, 0, 7),
                new MenuActionTask(0, this, RdpActivity.class, "resetToConnection", "resetToConnection()V", 0, 0, 12),
                "键盘", "组合键", "断开连接", Collections.emptyList());
        // Kept so resetToConnection can dismiss it.
        this.actionDialog = dialog;
        dialog.show();
    }

    public String touchModeLabel() {
        // Empty label when no session view exists.
        return this.rdpView == null ? "" : this.rdpView.touchMode.label;
    }

    /** Pointer, drag, scroll, then pointer again; kept for the next session. */
    public void toggleTouchMode() {
        if (this.rdpView == null) {
            return;
        }
        TouchMode[] modes = TouchMode.values();
        // Next mode by ordinal, wrapping: with three modes, ordinal 2 goes to (2 + 1) % 3 = 0.
        TouchMode next = modes[(this.rdpView.touchMode.ordinal() + 1) % modes.length];
        this.rdpView.setTouchMode(next);
        // Saved so the next session's view starts in this mode, as openRemoteWindow reads it back.
        this.preferences.setTouchMode(next);
        showHint("触控：" + next.label);
    }

    public void fitToScreen() {
        if (this.rdpView != null) {
            this.rdpView.viewport.fitToView();
            this.rdpView.invalidate();
        }
    }

    public void openKeyboard() {
        if (this.session != null) {
            KeyboardDialog keyboard = new KeyboardDialog(this, this.session, this.preferences);
            // Shares actionDialog with the menu and shortcuts, so resetToConnection dismisses only
            // the most recently opened one.
            this.actionDialog = keyboard;
            keyboard.show();
        }
    }

    /** The built-in and custom shortcuts; each shows whether it was sent. */
    public void showShortcuts() {
        if (this.session == null) {
            return;
        }
        // Built-in shortcuts first, then custom ones; the labels array keeps the same order, so a
        // tapped index picks the matching item.
        ArrayList items = new ArrayList(ShortcutCatalog.SHORTCUTS);
        items.addAll(this.preferences.getCustomShortcuts());
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((ShortcutDefinition) items.get(i)).label;
        }
        this.actionDialog = new AlertDialog.Builder(this).setTitle("组合键")
                .setItems(labels, new SendStatusClickListener(items, this, this.session)).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.visible = true;
        this.backgrounded = false;
        if (this.releasedInBackground) {
            this.releasedInBackground = false;
            Toast.makeText(this, "已在后台释放连接，可使用已保存的配置重连", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        this.uiHandler.removeCallbacks(this.pollTask);
        // Runs the poll once right away instead of waiting for a posted run.
        this.pollTask.run();
        applyFullscreen();
        if (this.session != null) {
            // rdpView is non-null whenever session is, since openRemoteWindow sets both and
            // resetToConnection clears both.
            this.session.setVisible(true);
            this.rdpView.setFrameUpdatesEnabled(true);
        }
    }

    @Override
    public void onPause() {
        this.resumed = false;
        this.uiHandler.removeCallbacks(this.pollTask);
        if (this.session != null) {
            // Hidden but still connected; only onStop releases the connection.
            this.session.setVisible(false);
            this.rdpView.setFrameUpdatesEnabled(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        this.visible = false;
        this.backgrounded = true;
        // Leaving the screen while connected ends the session instead of keeping it alive in the
        // background.
        if (this.state == ConnectionState.SESSION) {
            this.releasedInBackground = true;
            resetToConnection();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        // destroyed is already set, so the reset builds no form; if onStop already reset, session
        // is null and this is skipped.
        if (this.session != null) {
            resetToConnection();
        }
        this.uiHandler.removeCallbacksAndMessages(null);
        this.client.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level: session to form, settings to form, and from the form the
        // activity closes.
        if (this.state == ConnectionState.SESSION) {
            resetToConnection();
        } else if (this.state == ConnectionState.SETTINGS) {
            showConnection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, e.g. after a dialog closes, hides the system bars again and reapplies
        // the keep-awake flag.
        if (hasFocus) {
            applyFullscreen();
        }
    }
}
