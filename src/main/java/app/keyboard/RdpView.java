/*
 * Draws the remote desktop frame and turns touch, rotary, key and IME input into RdpSession calls.
 * Drawing uses zoom and offsets from a ViewportTransform and reads the session's frame bitmap
 * under its bitmapLock. Two-finger gestures pan and pinch-zoom the viewport here, while
 * single-finger input goes to a GestureDetector. A held remote button is tracked in buttonDown and
 * buttonPosition and released on lift, cancel, mode change or disable. Turning frameUpdatesEnabled
 * off stops drawing and input handling and clears the tap marker.
 */
package app.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.cyvevel.rdpwatch.nativebridge.RdpNative;

import app.model.TouchMode;
import app.model.ViewportTransform;
import app.session.RdpSession;
import kotlin.Pair;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import kotlin.ranges.RangesKt;

public final class RdpView extends View {
    /**
     * Receives mouse, key and text input and supplies the frame bitmap with the lock guarding it.
     */
    public final RdpSession session;

    public final Paint bitmapPaint;

    public final Paint cursorFillPaint;

    public final Paint cursorStrokePaint;

    public final Paint clickPaint;

    /**
     * Maps remote pixels to the screen as remote * zoom + offset; onDraw, the pinch code and the
     * rotary handler all go through it.
     */
    public final ViewportTransform viewport;

    public final GestureDetector gestureDetector;

    /**
     * Starts as POINTER; sendTap shows the tap marker only in this mode.
     */
    public TouchMode touchMode;

    /**
     * True while a remote button counts as held; releaseButton sends the release at buttonPosition
     * and clears it, so each press gets one release.
     */
    public boolean buttonDown;
    public float lastCenterX;
    public float lastCenterY;
    /**
     * Finger distance at the previous two-finger event; 0 means no baseline, which skips zooming
     * on the next move.
     */
    public float lastPinchDistance;

    public Pair buttonPosition;
    /**
     * Reset to 0 whenever two-finger mode starts or updates are disabled.
     */
    public float pendingScroll;

    /**
     * Remote coordinates of the marker drawn after a tap, or null for none; set by sendTap and
     * cleared on detach or when updates are disabled.
     */
    public Pair cursorPosition;

    public Pair lastPointer;

    /**
     * Posted 1000 ms after a tap and removed before each new tap, so only the latest delay is
     * pending.
     */
    public final DeferredUpdate hideCursorTask;
    /**
     * Set when a second finger goes down and kept until the next first-finger down or a cancel.
     * Because of this, leftover single-finger events of a pinch never reach the GestureDetector.
     */
    public boolean twoFingerActive;

    /**
     * Volatile so a change made on one thread is seen by the others without locking.
     */
    public volatile boolean frameUpdatesEnabled;

    public RdpView(Context context, RdpSession session) {
        super(context);
        this.session = session;
        // Flags 3 combine Paint.ANTI_ALIAS_FLAG and Paint.FILTER_BITMAP_FLAG, smoothing the frame
        // when it is scaled.
        this.bitmapPaint = new Paint(3);
        Paint fillPaint = new Paint(1);
        fillPaint.setColor(0x66ff3b30);
        fillPaint.setStyle(Paint.Style.FILL);
        this.cursorFillPaint = fillPaint;
        Paint strokePaint = new Paint(1);
        strokePaint.setColor(-1);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke converted to pixels and truncated; at density 2.75 that is 5.5, stored as
        // 5.
        strokePaint.setStrokeWidth((int) (2 * context.getResources().getDisplayMetrics().density));
        this.cursorStrokePaint = strokePaint;
        Paint clickPaint = new Paint(1);
        clickPaint.setColor(0xffff3b30);
        clickPaint.setStyle(Paint.Style.FILL);
        this.clickPaint = clickPaint;
        this.viewport = new ViewportTransform();
        this.touchMode = TouchMode.POINTER;

        Integer zero = 0;

        this.lastPointer = new Pair(zero, zero);
        this.buttonPosition = new Pair(zero, zero);
        this.frameUpdatesEnabled = true;
        this.hideCursorTask = new DeferredUpdate(this, 1);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setHapticFeedbackEnabled(true);
        // -0x1000000 is 0xFF000000, opaque black, shown around and behind the frame.
        setBackgroundColor(-0x1000000);
        this.gestureDetector = new GestureDetector(context, new GestureListener(this));
    }

    public final boolean getAreFrameUpdatesEnabled() {
        return this.frameUpdatesEnabled;
    }

    /**
     * On disable, the held button is released and gesture state reset before the flag flips. The
     * pending hide task is removed and the marker dropped, so re-enabling starts clean. Enabling
     * only schedules a redraw when the view is attached.
     */
    public final void setFrameUpdatesEnabled(boolean enabled) {
        if (!enabled) {
            releaseButton();
            this.twoFingerActive = false;
            this.pendingScroll = 0.0f;
        }
        this.frameUpdatesEnabled = enabled;
        if (!enabled) {
            removeCallbacks(this.hideCursorTask);
            this.cursorPosition = null;
        } else if (isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Releases a held button first, so a press begun in the old mode still gets its release.
     */
    public final void setTouchMode(TouchMode mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        if (this.buttonDown) {
            releaseButton();
        }
        this.touchMode = mode;
    }

    /**
     * Static helper that takes the view explicitly. The caller's flags go into both the press and
     * the release, so both calls carry the same button bits.
     */
    public static final void sendTap(
            RdpView rdpView,
            int x,
            int y,
            int flags) {
        // press (0x8000) followed by release at the same position
        rdpView.session.sendMouse(x, y, 0x8000 | flags);
        rdpView.session.sendMouse(x, y, flags);
        // The marker appears only in pointer mode with updates on. It sits at the remote (x, y),
        // and every new tap restarts its 1000 ms timer.
        if (rdpView.touchMode == TouchMode.POINTER && rdpView.frameUpdatesEnabled) {
            rdpView.removeCallbacks(rdpView.hideCursorTask);
            rdpView.cursorPosition = new Pair(x, y);
            rdpView.invalidate();
            rdpView.postDelayed(rdpView.hideCursorTask, 1000L);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Zoom and offsets are read before taking the lock, so the lock covers only the bitmap; a
        // recycled bitmap is skipped because Canvas throws when drawing one.
        if (this.frameUpdatesEnabled) {
            float zoom = this.viewport.zoom;
            float offsetX = this.viewport.offsetX;
            float offsetY = this.viewport.offsetY;

            synchronized (this.session.bitmapLock) {

                Bitmap drawFrame = this.session.frameBitmap;
                if (drawFrame != null) {

                    if (!drawFrame.isRecycled()) {

                        canvas.save();
                        // Translating and then scaling maps remote (x, y) to (x * zoom + offsetX,
                        // y * zoom + offsetY); save and restore keep this away from the marker
                        // drawn afterwards.
                        canvas.translate(offsetX, offsetY);
                        canvas.scale(zoom, zoom);
                        canvas.drawBitmap(drawFrame, 0.0f, 0.0f, this.bitmapPaint);
                        canvas.restore();
                    }
                }
            }

            Pair cursor = this.cursorPosition;

            if (cursor != null) {
                // Same mapping done by hand because the canvas transform is already restored: with
                // zoom 2 and offsetX 10, remote x 50 draws at 110.
                float cx = ((Number) cursor.getFirst()).floatValue() * zoom + offsetX;
                float cy = ((Number) cursor.getSecond()).floatValue() * zoom + offsetY;

                Context context = getContext();

                float density = context.getResources().getDisplayMetrics().density;
                // Radii of 10, 6 and 4 dp are truncated to pixels and drawn largest first, so each
                // smaller circle sits on top.
                canvas.drawCircle(cx, cy, (int) (10f * density), this.cursorFillPaint);
                canvas.drawCircle(cx, cy, (int) (6f * density), this.cursorStrokePaint);
                canvas.drawCircle(cx, cy, (int) (4f * density), this.clickPaint);
            }
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Clamped to at least 1 pixel, so a collapsed layout never stores a zero size before
        // fitToView runs.
        this.viewport.viewWidth = Math.max(1, w);
        this.viewport.viewHeight = Math.max(1, h);
        this.viewport.fitToView();
    }

    /**
     * Translates an Android key code into a vk code for sendKey. Named keys are listed one by one,
     * and F1–F12, A–Z and 0–9 are mapped by range. Keys with no vk are typed as their Unicode
     * character instead.
     */
    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        Integer vk;

        int keyCode = keyEvent.getKeyCode();
        switch (keyCode) {
            case 67 -> vk = 8;
            case 112 -> vk = 46;
            case 61 -> vk = 9;
            case 66 -> vk = 13;
            case 111 -> vk = 27;
            case 62 -> vk = 32;
            case 21 -> vk = 37;
            case 19 -> vk = 38;
            case 22 -> vk = 39;
            case 20 -> vk = 40;
            case 122 -> vk = 36;
            case 123 -> vk = 35;
            case 92 -> vk = 33;
            case 93 -> vk = 34;
            // Left and right Ctrl, Alt, Shift and Meta each collapse to a single code.
            case 113, 114 -> vk = 17;
            case 57, 58 -> vk = 18;
            case 59, 60 -> vk = 16;
            case 117, 118 -> vk = 91;
            default -> {
                int c = keyCode;
                // KEYCODE_F1..F12 (131–142) become 112–123, e.g. 131 gives 112.
                if (c >= 131 && c < 143) {
                    vk = c + (112 - 131);
                    break;
                }
                // KEYCODE_A..Z (29–54) become 65–90, the uppercase ASCII letters, e.g. 29 gives
                // 65.
                if (c >= 29 && c < 55) {
                    vk = c + (65 - 29);
                    break;
                }
                // KEYCODE_0..9 (7–16) become 48–57, e.g. 7 gives 48; every other code has no
                // mapping.
                if (c < 7 || c >= 17) {
                    vk = null;
                    break;
                } else {
                    vk = c + (48 - 7);
                    break;
                }
            }
        }

        if (vk != null) {
            // Mapped keys go out on both down and up; action 0 is ACTION_DOWN.
            return sendKey(vk, keyEvent.getAction() == 0);
        }

        // Unmapped keys are typed only on key down, so their up event returns false.
        // Character.toChars handles code points above 0xFFFF as surrogate pairs.
        if (keyEvent.getAction() == 0 && keyEvent.getUnicodeChar() > 0) {
            char[] chars = Character.toChars(keyEvent.getUnicodeChar());

            String text = new String(chars);
            this.session.typeText(text);
            return true;
        }

        return false;
    }

    /**
     * Borrows the native handle for one call and gives it back in finally, even if the native call
     * throws. The result is false when acquireHandle returns null or the native call yields null.
     */
    public final boolean sendKey(int vk, boolean down) {

        Boolean bool = null;

        Long handle = this.session.acquireHandle(null);
        if (handle != null) {
            long longValue = handle.longValue();
            try {
                bool = RdpNative.sendKey(longValue, vk, down);
            } finally {
                this.session.releaseHandle();
            }
        }
        if (bool != null) {
            return bool;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Returning false lets a disabled view pass touches on to others.
        if (!this.frameUpdatesEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            // First finger down starts a new gesture: two-finger state is cleared and focus is
            // taken, so key and IME input reach this view.
            case 0:
                this.twoFingerActive = false;

                requestFocus();

                break;
            // Last finger up: any held button is released and the pinch baseline dropped. Parents
            // may intercept again, and a DeferredUpdate is posted to run after this event is
            // handled.
            case 1:

                releaseButton();
                this.lastPinchDistance = 0.0f;
                ViewParent fromParent = getParent();
                if (fromParent != null) {
                    fromParent.requestDisallowInterceptTouchEvent(false);
                }

                post(new DeferredUpdate(this, 0));
                break;
            case 2:
                // Multi-finger moves zoom around the pointer centroid when a baseline distance
                // exists, then pan by the centroid's movement.
                if (event.getPointerCount() >= 2) {
                    float centerX = averageX(event);
                    float centerY
 = averageY(event);
                    float dist = pointerDistance(event);
                    float prevDist = this.lastPinchDistance;
                    if (prevDist > 0.0f && dist > 0.0f) {
                        ViewportTransform viewportTransform = this.viewport;
                        // The distance ratio is raised to 1.2 and clamped per event to 0.75–1.33.
                        // Going from 100 to 150 px gives 1.5^1.2 ≈ 1.63, clamped to 1.33.
                        float spread = (float) Math.pow(dist / prevDist, 1.2f);

                        float zoomDelta = RangesKt.coerceIn(spread, 0.75f, 1.33f);

                        float zoom = viewportTransform.zoom;
                        // The lowest zoom fits the whole remote screen in the view, with a floor
                        // of 0.05 and a top of 8. A 400×400 view over 1920×1080 gives min(0.208,
                        // 0.370) = 0.208.
                        float min = Math.min((float) viewportTransform.viewWidth / viewportTransform.columns, (float) viewportTransform.viewHeight / viewportTransform.rows);

                        float minZoom = min < 0.05f ? 0.05f : min;

                        float targetZoom = zoomDelta * zoom;

                        float safeZoom = RangesKt.coerceIn(targetZoom, minZoom, 8.0f);
                        if (safeZoom != zoom) {

                            // Keeps the remote point under the centroid fixed: at centerX 200,
                            // offset 0, zoom 1 → 2, offsetX becomes −200 and that point still
                            // draws at 200.

                            float worldX = (centerX - viewportTransform.offsetX) / zoom;

                            float worldY = (centerY
 - viewportTransform.offsetY) / zoom;

                            viewportTransform.zoom = safeZoom;

                            viewportTransform.offsetX = centerX - (worldX * safeZoom);

                            viewportTransform.offsetY = centerY
 - (worldY * safeZoom);

                            viewportTransform.easeOffsets();
                        }
                    }
                    // Pan runs on every multi-finger move, after any zoom, scaled by 1.2: a
                    // centroid that moved 10 px shifts the offset by 12.
                    ViewportTransform viewport = this.viewport;

                    float dx = (centerX - this.lastCenterX) * 1.2f;
                    float dy = (centerY
 - this.lastCenterY) * 1.2f;
                    viewport.offsetX += dx;
                    viewport.offsetY += dy;
                    viewport.easeOffsets();

                    // Kept for the next move's deltas; first seeded on pointer down.
                    this.lastCenterX = centerX;
                    this.lastCenterY = centerY
;
                    this.lastPinchDistance = dist;
                    invalidate();
                }
                break;
            // Cancel resets like a lift and also leaves two-finger mode, but posts no
            // DeferredUpdate.
            case 3:
                releaseButton();
                this.lastPinchDistance = 0.0f;
                ViewParent anotherParent = getParent();
                if (anotherParent != null) {
                    anotherParent.requestDisallowInterceptTouchEvent(false);
                }
                this.twoFingerActive = false;
                break;
            case 4:
            default:
                break;
            // An added finger enters two-finger mode. It releases any held button, resets the
            // scroll, and seeds the centroid and distance so the first move has a baseline.
            case 5:
                this.twoFingerActive = true;
                releaseButton();
                this.pendingScroll = 0.0f;
                this.lastCenterX = averageX(event);
                this.lastCenterY = averageY(event);
                this.lastPinchDistance = pointerDistance(event);
                break;
            case 6:
                // The pointer count still includes the finger being lifted, so 2 or fewer means at
                // most one remains; two-finger mode stays on so that finger cannot start a tap or
                // drag.
                if (event.getPointerCount() <= 2) {
                    this.twoFingerActive = true;
                }
                break;
        }

        // Multi-finger events, and anything after a second finger until the next first-finger
        // down, are consumed here. Only plain single-finger gestures reach the GestureDetector.
        if (event.getPointerCount() >= 2 || (this.twoFingerActive && event.getActionMasked() != 0)) {
            return true;
        }

        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Does nothing unless a button is held; otherwise clears the flag and sends flags 4096 once at
     * the stored press position.
     */
    public final void releaseButton() {
        if (!this.buttonDown) {
            return;
        }
        this.buttonDown = false;

        int x = ((Number) this.buttonPosition.getFirst()).intValue();
        int y = ((Number) this.buttonPosition.getSecond()).intValue();

        this.session.sendMouse(x, y, 4096);
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!this.frameUpdatesEnabled) {
            return false;
        }
        // Only ACTION_SCROLL (8) from a rotary encoder is handled; anything else goes to default
        // handling.
        if (event.getAction() != 8 || !event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            return super.onGenericMotionEvent(event);
        }

        // Axis 26 is AXIS_SCROLL. Only its sign is used, so each event sends one wheel event of
        // fixed size, and a value of 0 counts as positive.
        float scroll = event.getAxisValue(26);

        // The wheel event targets the remote cell under the view's center.
        Pair cell = this.viewport.screenToCell(getWidth() / 2.0f, getHeight() / 2.0f);
        int cellX = ((Number) cell.getFirst()).intValue();
        int cellY = ((Number) cell.getSecond()).intValue();

        // 256 marks a negative wheel rotation
        int direction = scroll < 0.0f ? 256 : 0;

        // Scroll -0.5 sends 256 | 632 = 888; any positive scroll sends 632.
        this.session.sendMouse(cellX, cellY, direction | 632);
        return true;
    }

    /**
     * handleKeyEvent reads down or up from the event itself, so one method serves both callbacks;
     * unhandled keys fall back to View's default handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return handleKeyEvent(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return handleKeyEvent(event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        Intrinsics.checkNotNullParameter(editorInfo, "outAttrs");
        // Multi-line text, no fullscreen extract UI and no action key; typed text goes through
        // RemoteInputConnection.
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        editorInfo.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        return new RemoteInputConnection(this);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(this.hideCursorTask);
        this.cursorPosition = null;
        super.onDetachedFromWindow();
    }

    /**
     * Mean X of all pointers, summed in double: pointers at 100 and 300 give 200.
     */
    public static float averageX(MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        double sum = 0.0d;
        Iterator it = RangesKt.until(0, pointerCount).iterator();
        while (true) {
            if (!it.hasNext()) {
                return (float) sum / motionEvent.getPointerCount();
            }
            int pointer = ((IntIterator) it).nextInt();
            float x = motionEvent.getX(pointer);
            sum += (double) x;
        }
    }

    /**
     * Mean Y of all pointers, computed the same way as averageX.
     */
    public static float averageY(MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        double sum = 0.0d;
        Iterator it = RangesKt.until(0, pointerCount).iterator();
        while (true) {
            if (!it.hasNext()) {
                return (float) sum / motionEvent.getPointerCount();
            }
            int pointer = ((IntIterator) it).nextInt();
            float y = motionEvent.getY(pointer);
            sum += (double) y;
        }
    }

    /**
     * Uses only the first two pointer indices, so a third finger never changes the pinch; 0 when
     * there are fewer than two.
     */
    public static float pointerDistance(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() < 2) {
            return 0.0f;
        }
        float x = motionEvent.getX(1) - motionEvent.getX(0);
        float y = motionEvent.getY(1) - motionEvent.getY(0);
        return (float) Math.hypot(x, y);
    }
}
