/*
 * Wraps a native FreeRDP client behind static methods keyed by a long handle, and receives that
 * client's callbacks on the same handles. create stores a SessionListener and an idle state for
 * each handle in two concurrent maps. connect, the callbacks and markIdle move that state between
 * idle, connecting and connected, and free waits on a shared monitor for idle before it releases
 * native memory. Every public method first checks AVAILABLE, which is set once when the class
 * loads its native libraries, and falls back to false, 0 or a fixed string if loading failed.
 * Callbacks cast the stored listener to RdpSession and pass status, errors, certificate prompts
 * and frame updates to it and its activity.
 */
package com.cyvevel.rdpwatch.nativebridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.menu.ActivityTask2;
import app.menu.ConnectionState;
import app.menu.StatusUpdateTask;
import app.session.RdpSession;
import app.update.verify.UpdateHelper;

import callback.CertificateInfo;
import callback.SessionListener;

import com.cyvevel.rdpwatch.RdpActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.text.StringsKt;

public final class RdpNative {
    /**
     * Holds the listener for each native handle. Callbacks look it up and do nothing if free has
     * removed it or create never stored it.
     */
    private static final Map<Long, SessionListener> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Holds the lifecycle state for each handle, written from caller threads and from callback
     * threads. A missing entry reads as STATE_IDLE through getOrDefault.
     */
    private static final Map<Long, Integer> STATES = new ConcurrentHashMap<>();
    /**
     * free waits on this monitor and markIdle notifies it, so a disconnect that finishes on
     * another thread wakes the waiting free.
     */
    private static final Object STATE_MONITOR = new Object();
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final boolean AVAILABLE;
    private static final String LOAD_ERROR;

    static {
        boolean loaded = true;
        String error = "";
        // Libraries load in dependency order, and the first failure stops the rest. The exception
        // class and message go into LOAD_ERROR, so the class still initializes with AVAILABLE
        // false instead of failing to load.
        try {
            System.loadLibrary("winpr3");
            System.loadLibrary("freerdp3");
            System.loadLibrary("freerdp-client3");
            System.loadLibrary("rdpwatch-jni");
        } catch (Throwable throwable) {
            loaded = false;
            error = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        }
        AVAILABLE = loaded;
        LOAD_ERROR = error;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static String loadError() {
        return LOAD_ERROR;
    }

    /**
     * Returns 0 if the libraries did not load or the native allocation returned 0. Only a nonzero
     * handle gets a listener and an idle state.
     */
    public static long create(Context context, SessionListener listener) {
        if (!AVAILABLE) {
            return 0L;
        }
        long handle = freerdp_new(context.getApplicationContext());
        if (handle != 0) {
            LISTENERS.put(handle, listener);
            STATES.put(handle, STATE_IDLE);
        }
        return handle;
    }

    public static boolean parseArguments(long handle, String[] arguments) {
        // Returns false without a native call when the libraries are absent; otherwise it returns
        // the native parser's result unchanged.
        return AVAILABLE && freerdp_parse_arguments(handle, arguments);
    }

    public static boolean connect(long handle) {
        if (!AVAILABLE || handle == 0L) {
            return false;
        }
        // The state is set to connecting before the native call, so a success or failure callback
        // that arrives during the call overwrites it and is not overwritten afterwards.
        STATES.put(handle, STATE_CONNECTING);
        boolean started = freerdp_connect(handle);
        // On a false start the state goes back to idle here, which also wakes any free waiting on
        // this handle.
        if (!started) {
            markIdle(handle);
        }
        return started;
    }

    public static boolean disconnect(long handle) {
        // Reports success when there is nothing to disconnect, that is, when the libraries are
        // absent or the handle is 0.
        return !AVAILABLE || handle == 0L || freerdp_disconnect(handle);
    }

    public static void free(long handle) {
        if (!AVAILABLE || handle == 0L) {
            return;
        }
        // Only a handle that is not idle is asked to disconnect; an unknown handle counts as idle.
        if (STATES.getOrDefault(handle, STATE_IDLE) != STATE_IDLE) {
            freerdp_disconnect(handle);
        }
        // Waits up to 5 seconds for a callback to mark the handle idle. Each wait times out after
        // 100 ms, so the loop rechecks the state and the deadline at least that often.
        long deadline = System.currentTimeMillis() + 5_000;
        synchronized (STATE_MONITOR) {
            while (STATES.getOrDefault(handle, STATE_IDLE) != STATE_IDLE
                    && System.currentTimeMillis() < deadline) {
                try {
                    STATE_MONITOR.wait(100);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops waiting; the check below then decides
                    // whether to free.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // If the handle is still not idle after the timeout or an interrupt, nothing is removed or
        // freed, and the listener stays registered for callbacks that may still arrive.
        if (STATES.getOrDefault(handle, STATE_IDLE) != STATE_IDLE) {
            return;
        }
        // Both map entries are removed before freerdp_free, so any later lookup for this handle
        // finds no listener.
        LISTENERS.remove(handle);
        STATES.remove(handle);
        freerdp_free(handle);
    }

    public static boolean isConnected(long handle) {
        // Reads only the state kept on the Java side, which becomes connected through
        // OnConnectionSuccess.
        return AVAILABLE && handle != 0L && STATES.getOrDefault(handle, STATE_IDLE) == STATE_CONNECTED;
    }

    public static String lastError(long handle) {
        // With no libraries or a zero handle, this returns the load error text, which is empty
        // when loading succeeded.
        if (!AVAILABLE || handle == 0L) {
            return LOAD_ERROR;
        }
        return freerdp_get_last_error_string(handle);
    }

    public static String version() {
        return AVAILABLE ? freerdp_get_version() : "unavailable";
    }

    public static boolean hasH264Support() {
        return AVAILABLE && freerdp_has_h264();
    }

    public static boolean hasNtlmSupport() {
        return AVAILABLE && freerdp_has_ntlm_crypto();
    }

    public static boolean enableSecureAttention(long handle) {
        return AVAILABLE && freerdp_set_secure_attention_enabled(handle);
    }

    public static boolean sendSecureAttention(long handle) {
        return AVAILABLE && freerdp_send_secure_attention(handle);
    }

    public static boolean updateGraphics(long handle, Bitmap bitmap, int x, int y, int width, int height) {
        return AVAILABLE && freerdp_update_graphics(handle, bitmap, x, y, width, height);
    }

    public static boolean sendKey(long handle, int scanCode, boolean pressed) {
        return AVAILABLE && freerdp_send_key_event(handle, scanCode, pressed);
    }

    public static boolean sendShortcut(long handle, int[] scanCodes) {
        // A null or empty scan code array returns false without calling native code.
        return AVAILABLE && handle != 0L && scanCodes != null && scanCodes.length > 0
                && freerdp_send_shortcut(handle, scanCodes);
    }

    public static boolean sendUnicode(long handle, int unicode, boolean pressed) {
        return AVAILABLE && freerdp_send_unicodekey_event(handle, unicode, pressed);
    }

    public static boolean sendMouse(long handle, int x, int y, int flags) {
        return AVAILABLE && freerdp_send_cursor_event(handle, x, y, flags);
    }

    public static boolean sendClipboard(long handle, String text) {
        return AVAILABLE && freerdp_send_clipboard_data(handle, text);
    }

    private static SessionListener listener(long handle) {
        // Returns null once free has removed the handle, or for a handle that create never
        // registered.
        return LISTENERS.get(handle);
    }

    // The On* callbacks below are invoked from the native client.
    @SuppressWarnings("unused")
    private static int OnVerifyCertificateEx(
            long handle,
            String host,
            long port,
            String commonName,
            String subject,
            String issuer,
            String fingerprint,
            @SuppressWarnings("unused") long flags
    ) {
        SessionListener listener = listener(handle);
        if (listener == null) {
            return 0;
        }
        // Builds the prompt data from the host, port, common name, issuer and fingerprint, with no
        // previous fingerprint and the changed flag false. The listener's int answer goes back to
        // the native client, and the result is 0 when there is no listener.
        CertificateInfo forged = new CertificateInfo(
                host,
                port,
                commonName,
                issuer,
                fingerprint,
                null,
                false
        );
        return ((RdpSession) listener).promptUser(forged);
    }

    @SuppressWarnings("unused")
    private static int OnVerifyChangedCertificateEx(
            long handle,
            String host,
            long port,
            String commonName,
            String subject,
            String issuer,
            String newFingerprint,
            @SuppressWarnings("unused") String oldSubject,
            @SuppressWarnings("unused") String oldIssuer,
            String oldFingerprint,
            @SuppressWarnings("unused") long flags
    ) {
        SessionListener listener = listener(handle);
        if (listener == null) {
            return 0;
        }
        // Works like the callback above, but carries both the new and the old fingerprint and sets
        // the changed flag to true.
        CertificateInfo forged = new CertificateInfo(
                host,
                port,
                commonName,
                issuer,
                newFingerprint,
                oldFingerprint,
                true
        );
        return ((RdpSession) listener).promptUser(forged);
    }

    @SuppressWarnings("unused")
    private static boolean OnAuthenticate(
            long handle,
            StringBuilder username,
            StringBuilder domain,
            StringBuilder password
    ) {
        // Returns true only while the session is registered and not closed. The username, domain
        // and password builders are not written here.
        SessionListener listener = listener(handle);
        return listener != null && !((RdpSession) listener).closed.get();
    }

    @SuppressWarnings("unused")
    private static boolean OnGatewayAuthenticate(
            long handle,
            StringBuilder username,
            StringBuilder domain,
            StringBuilder password
    ) {
        // Uses the same rule as OnAuthenticate, here for the gateway.
        SessionListener listener = listener(handle);
        return listener != null && !((RdpSession) listener).closed.get();
    }

    @SuppressWarnings("unused")
    private static void OnPreConnect(long handle) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            ((RdpSession) listener).notifyStatus("正在协商 RDP 安全与图形通道");
        }
    }

    @SuppressWarnings("unused")
    private static void OnConnectionSuccess(long handle) {
        // The state becomes connected before the listener is checked, so isConnected turns true
        // even when no listener is registered.
        STATES.put(handle, STATE_CONNECTED);
        SessionListener listener = listener(handle);
        if (listener != null) {
            RdpSession session = (RdpSession) listener;
            if (!session.closed.get()) {
                // The detail reads as "FreeRDP", then the native version, then the profile's
                // security label, joined by " · ".
                String details = "FreeRDP " + version() + " · " + session.profile.securityMode.label;
                RdpActivity activity = (RdpActivity) session.activity;
                // The detail is shown only when the activity is not destroyed, is visible, is not
                // finishing and is already in the session state; otherwise it is dropped.
                if (!activity.destroyed && activity.visible && !activity.finishing
                        && activity.state == ConnectionState.SESSION) {
                    activity.runOnUiThread(new StatusUpdateTask(activity, details, 3));
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static void OnConnectionFailure(long handle) {
        SessionListener listener = listener(handle);
        // The error text is read before markIdle, and markIdle then wakes any free that is
        // waiting. A blank message is replaced by a fixed failure string.
        String error = lastError(handle);
        markIdle(handle);
        if (listener != null) {
            ((RdpSession) listener).notifyError(StringsKt.isBlank(error) ? "RDP 连接失败" : error);
        }
    }

    @SuppressWarnings("unused")
    private static void OnDisconnecting(long handle) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            ((RdpSession) listener).notifyStatus("远程会话正在关闭");
        }
    }

    @SuppressWarnings("unused")
    private static void OnDisconnected(long handle) {
        SessionListener listener = listener(handle);
        // Idle is marked first so a pending free can go ahead. The connected flag is cleared even
        // for a closed session, but the UI task is posted only while the session is open.
        markIdle(handle);
        if (listener != null) {
            RdpSession session = (RdpSession) listener;
            session.connected.set(false);
            if (!session.closed.get()) {
                RdpActivity activity = (RdpActivity) session.activity;
                activity.runOnUiThread(new ActivityTask2(activity, 0));
            }
        }
    }

    @SuppressWarnings("unused")
    private static void OnSettingsChanged(long handle, int width, int height, int bpp) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            RdpSession session = (RdpSession) listener;
            // Allocates or resizes the session bitmap before the status string reports the new
            // size and colour depth.
            session.ensureBitmap(width, height);
            session.notifyStatus("远程桌面 " + width + "×" + height + " · " + bpp + "bpp");
        }
    }

    @SuppressWarnings("unused")
    private static void OnGraphicsResize(long handle, int width, int height, int bpp) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            ((RdpSession) listener).ensureBitmap(width, height);
        }
    }

    @SuppressWarnings("unused")
    private static void OnGraphicsUpdate(long handle, int x, int y, int width, int height) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            RdpSession session = (RdpSession) listener;
            // A null result skips the update. The releaseHandle in finally pairs with every
            // non-null acquire, even if drawing throws.
            Long sessionHandle = session.acquireHandle(null);
            if (sessionHandle != null) {
                boolean drawn = false;
                try {
                    if (session.visible.get()) {
                        // frameBitmap is read and drawn into while the session's bitmapLock is
                        // held.
                        synchronized (session.bitmapLock) {
                            Bitmap bitmap = session.frameBitmap;
                            if (bitmap != null) {
                                // Clip the dirty rectangle to the local bitmap bounds.
                                int left = UpdateHelper.clampInt(x, 0, bitmap.getWidth());
                                int top = UpdateHelper.clampInt(y, 0, bitmap.getHeight());
                                // For a bitmap 800 wide, x = 780 and width = 50 give left 780 and
                                // a clipped width of 20. An x past 800 gives left 800 and width 0,
                                // so nothing is drawn.
                                int clippedWidth = UpdateHelper.clampInt(width, 0, bitmap.getWidth() - left);
                                int clippedHeight = UpdateHelper.clampInt(height, 0, bitmap.getHeight() - top);
                                if (clippedWidth > 0 && clippedHeight > 0) {
                                    drawn = updateGraphics(sessionHandle, bitmap, left, top,
                                            clippedWidth, clippedHeight);
                                }
                            }
                        }
                    }
                } finally {
                    session.releaseHandle();
                }
                // The counters and the redraw run only after a successful draw, for an open and
                // visible session whose activity is active, visible, not finishing and in the
                // session state.
                if (drawn && !session.closed.get() && session.visible.get()) {
                    RdpActivity activity = (RdpActivity) session.activity;
                    if (activity.sessionActive && !activity.finishing && activity.visible
                            && activity.state == ConnectionState.SESSION) {
                        activity.frameCounter.incrementAndGet();
                        // Adds pixelCount times 4 for each frame, whatever the size of the dirty
                        // rectangle. For example, a pixelCount of 1,000,000 adds 4,000,000.
                        activity.byteCounter.addAndGet(activity.pixelCount * 4);
                        View surface = activity.rdpView;
                        if (surface != null) {
                            // postInvalidateOnAnimation can be called off the UI thread, and it
                            // schedules a redraw on the next animation frame.
                            surface.postInvalidateOnAnimation();
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private static void OnRemoteClipboardChanged(long handle, String plainText) {
        SessionListener listener = listener(handle);
        if (listener != null) {
            RdpSession session = (RdpSession) listener;
            if (!session.closed.get()) {
                RdpActivity activity = (RdpActivity) session.activity;
                if (activity.sessionActive && !activity.finishing && activity.visible
                        && activity.state == ConnectionState.SESSION) {
                    // The remote clipboard text goes to the UI thread only after the same session
                    // and activity checks used for other session updates.
                    activity.runOnUiThread(new StatusUpdateTask(activity, plainText, 1));
                }
            }
        }
    }

    private static void markIdle(long handle) {
        // The state is written first, then every waiter on STATE_MONITOR is woken so that free
        // rechecks it.
        STATES.put(handle, STATE_IDLE);
        synchronized (STATE_MONITOR) {
            STATE_MONITOR.notifyAll();
        }
    }

    /**
     * These native methods are resolved in the libraries loaded above, so their names and
     * signatures must match the JNI library exactly.
     */
    private static native long freerdp_new(Context context);

    private static native boolean freerdp_parse_arguments(long handle, String[] arguments);

    private static native boolean freerdp_connect(long handle);

    private static native boolean freerdp_disconnect(long handle);

    private static native void freerdp_free(long handle);

    private static native String freerdp_get_last_error_string(long handle);

    private static native String freerdp_get_version();

    private static native boolean freerdp_has_h264();

    private static native boolean freerdp_has_ntlm_crypto();

    private static native boolean freerdp_set_secure_attention_enabled(long handle);

    private static native boolean freerdp_send_secure_attention(long handle);

    private static native boolean freerdp_update_graphics(
            long handle,
            Bitmap bitmap,
            int x,
            int y,
            int width,
            int height
    );

    private static native boolean freerdp_send_key_event(
            long handle,
            int scanCode,
            boolean pressed
    );

    private static native boolean freerdp_send_shortcut(long handle, int[] scanCodes);

    private static native boolean freerdp_send_unicodekey_event(
            long handle,
            int unicode,
            boolean pressed
    );

    private static native boolean freerdp_send_cursor_event(long handle, int x, int y, int flags);

    private static native boolean freerdp_send_clipboard_data(long handle, String plainText);
}
