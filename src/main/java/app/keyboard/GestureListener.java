/*
 * Turns single-finger gestures on an RdpView into remote mouse input. Each handler maps the touch
 * point to a remote cell through the view's viewport and sends mouse codes through its session.
 * onDown resets the per-gesture fields that onScroll later reads, and every other handler backs
 * off while twoFingerActive is set. onScroll acts by touchMode: it pans the viewport, drags with a
 * held button, or emits wheel steps.
 */
package app.keyboard;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.model.ViewportTransform;
import app.session.RdpSession;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final RdpView view;

    public GestureListener(RdpView rdpView) {
        super();

        this.view = rdpView;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        // Saved so that drag mode in onScroll presses the button where the finger first landed.
        this.view.lastPointer = this.view.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        this.view.buttonPosition = this.view.lastPointer;
        // Clearing these starts each gesture fresh: without it a drag would skip its press and a
        // leftover scroll remainder would leak into the next gesture.
        this.view.buttonDown = false;
        this.view.pendingScroll = (float) 0.0;
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        RdpView rdpView = this.view;
        if (rdpView.twoFingerActive) {
            return false;
        }
        Pair position = rdpView.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        int x = ((Number) position.getFirst()).intValue();
        int y = ((Number) position.getSecond()).intValue();
        // Moves the pointer to the tapped cell first so the following button codes act there.
        rdpView.session.sendMouse(x, y, 2048);
        RdpView.sendTap(rdpView, x, y, 4096);

        view.performClick();
        return true;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        RdpView rdpView = this.view;
        if (rdpView.twoFingerActive) {
            return false;
        }
        Pair position = rdpView.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        int x = ((Number) position.getFirst()).intValue();
        int y = ((Number) position.getSecond()).intValue();
        rdpView.session.sendMouse(x, y, 2048);

        // Two taps are sent back to back at the same cell.
        RdpView.sendTap(rdpView, x, y, 4096);
        RdpView.sendTap(rdpView, x, y, 4096);

        rdpView.performHapticFeedback(1);
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        RdpView rdpView = this.view;
        // buttonDown is set by a drag already under way in onScroll, so a long press then sends
        // nothing.
        if (rdpView.twoFingerActive || rdpView.buttonDown) {
            return;
        }
        Pair position = rdpView.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        int x = ((Number) position.getFirst()).intValue();
        int y = ((Number) position.getSecond()).intValue();
        rdpView.session.sendMouse(x, y, 2048);
        RdpView.sendTap(rdpView, x, y, 8192);

        rdpView.performHapticFeedback(0);
    }

    @Override
    public final boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(current, "current");
        RdpView rdpView = this.view;
        ViewportTransform viewport = rdpView.viewport;
        RdpSession rdpSession = rdpView.session;
        if (rdpView.twoFingerActive || current.getPointerCount() > 1) {
            return false;
        }
        Pair position = viewport.screenToCell(current.getX(), current.getY());
        int x = ((Number) position.getFirst()).intValue();
        int y = ((Number) position.getSecond()).intValue();
        rdpView.buttonPosition = new Pair(Integer.valueOf(x), Integer.valueOf(y));
        switch (rdpView.touchMode.ordinal()) {
            case 0:
                // GestureDetector gives distance as previous minus current position, so negating
                // it moves the content with the finger, scaled by 1.2: a 10 px move right adds 12
                // to offsetX.
                viewport.offsetX += -distanceX * 1.2f;
                viewport.offsetY += -distanceY * 1.2f;
                viewport.easeOffsets();
                rdpView.invalidate();
                return true;

            case 1:
                // Only the first drag event of a gesture sends the press, at lastPointer; later
                // events only move.
                if (!rdpView.buttonDown) {
                    Pair pressed = rdpView.lastPointer;
                    rdpSession.sendMouse(((Number) pressed.getFirst()).intValue(), ((Number) pressed.getSecond()).intValue(), 36864);

                    rdpView.buttonDown = true;
                }
                rdpSession.sendMouse(x, y, 2048);
                return true;

            case 2:
                rdpView.pendingScroll += distanceY;
                // every 28 units of accumulated scroll send one wheel step
                while (true) {
                    boolean belowStep = !(Math.abs(rdpView.pendingScroll) >= 28.0f);
                    if (belowStep) {
                        return true;
                    }

                    // The 256 flag is added only for positive remainders. Example: pendingScroll
                    // 65 sends two steps and keeps 9 for the next event; -30 sends one step
                    // without the flag and keeps -2.
                    rdpSession.sendMouse(x, y, (rdpView.pendingScroll > 0.0f ? 256 : 0) | 0x278);
                    rdpView.pendingScroll += rdpView.pendingScroll > 0.0f ? -28.0f : 28.0f;
                }
        }

        throw new NoWhenBranchMatchedException();
    }
}
