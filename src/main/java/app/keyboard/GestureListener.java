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
        this.view.lastPointer = this.view.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        this.view.buttonPosition = this.view.lastPointer;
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
        int intValue = ((Number) position.getFirst()).intValue();
        int intValue2 = ((Number) position.getSecond()).intValue();
        // The pointer is moved to the tap point before the tap is sent.
        rdpView.session.sendMouse(intValue, intValue2, 2048);
        RdpView.sendTap(rdpView, intValue, intValue2, 4096);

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
        int intValue = ((Number) position.getFirst()).intValue();
        int intValue2 = ((Number) position.getSecond()).intValue();
        rdpView.session.sendMouse(intValue, intValue2, 2048);

        // A double tap repeats the single-tap sequence twice at the same point.
        RdpView.sendTap(rdpView, intValue, intValue2, 4096);
        RdpView.sendTap(rdpView, intValue, intValue2, 4096);

        rdpView.performHapticFeedback(1);
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        RdpView rdpView = this.view;
        // A long press after a drag has begun, or during two-finger input, sends nothing.
        if (rdpView.twoFingerActive || rdpView.buttonDown) {
            return;
        }
        Pair position = rdpView.viewport.screenToCell(motionEvent.getX(), motionEvent.getY());
        int intValue = ((Number) position.getFirst()).intValue();
        int intValue2 = ((Number) position.getSecond()).intValue();
        rdpView.session.sendMouse(intValue, intValue2, 2048);
        RdpView.sendTap(rdpView, intValue, intValue2, 8192);

        rdpView.performHapticFeedback(0);
    }

    @Override
    public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        Intrinsics.checkNotNullParameter(motionEvent2, "current");
        RdpView rdpView = this.view;
        ViewportTransform viewport = rdpView.viewport;
        RdpSession rdpSession = rdpView.session;
        // Multi-pointer or two-finger movement is not handled here.
        if (rdpView.twoFingerActive || motionEvent2.getPointerCount() > 1) {
            return false;
        }
        Pair position = viewport.screenToCell(motionEvent2.getX(), motionEvent2.getY());
        int intValue = ((Number) position.getFirst()).intValue();
        int intValue2 = ((Number) position.getSecond()).intValue();
        rdpView.buttonPosition = new Pair(Integer.valueOf(intValue), Integer.valueOf(intValue2));
        switch (rdpView.touchMode.ordinal()) {
            case 0:
                // Distances are previous minus current position, so subtracting them pans with the
                // finger, scaled by 1.2.
                viewport.offsetX += -f * 1.2f;
                viewport.offsetY += -f2 * 1.2f;
                viewport.easeOffsets();
                rdpView.invalidate();
                return true;

            case 1:
                // The first scroll step presses at the onDown point once; later steps only move.
                if (!rdpView.buttonDown) {
                    Pair start = rdpView.lastPointer;
                    rdpSession.sendMouse(((Number) start.getFirst()).intValue(), ((Number) start.getSecond()).intValue(), 36864);
                    rdpView.buttonDown = true;
                }
                rdpSession.sendMouse(intValue, intValue2, 2048);
                return true;

            case 2:
                rdpView.pendingScroll += f2;
                // every 28 units of accumulated scroll send one wheel step
                while (true) {
                    boolean z = !(Math.abs(rdpView.pendingScroll) >= 28.0f);
                    if (z) {
                        return true;
                    }

                    // A positive remainder sets 256; for example, pendingScroll 60 sends two steps
                    // and keeps 4 for the next event.
                    rdpSession.sendMouse(intValue, intValue2, (rdpView.pendingScroll > 0.0f ? 256 : 0) | 0x278);
                    rdpView.pendingScroll += rdpView.pendingScroll > 0.0f ? -28.0f : 28.0f;
                }
        }

        // Reached only for a touch mode ordinal outside 0 to 2.
        throw new NoWhenBranchMatchedException();
    }
}
