/*
 * Lets a floating button be dragged by touch while keeping its normal taps and long presses. The
 * gesture state lives in Ref holders supplied by the caller, so it persists between events and is
 * shared with anyone else holding the same refs. After each move and at the end of a drag,
 * positionMenuButton is called with the container, button, anchor and layout state.
 */
package app.keyboard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import kotlin.jvm.internal.Ref;
import callback.ButtonLayoutState;
import app.update.verify.UpdateHelper;

public final class DragTouchListener implements View.OnTouchListener {

    public final Ref.FloatRef startRawX;
    public final Ref.FloatRef startRawY;
    public final Ref.FloatRef startViewX;
    public final Ref.FloatRef startViewY;
    public final Ref.BooleanRef dragging;
    public final int touchSlop;
    public final FrameLayout container;
    public final ImageButton button;
    public final Context context;
    public final Ref.BooleanRef visibilityState;
    public final float anchorX;
    public final float anchorY;
    public final ButtonLayoutState layoutState;

    public DragTouchListener(
            Ref.FloatRef startRawX,
            Ref.FloatRef startRawY,
            Ref.FloatRef startViewX,
            Ref.FloatRef startViewY,
            Ref.BooleanRef dragging,
            int touchSlop,
            FrameLayout container,
            ImageButton button,
            Context context,
            Ref.BooleanRef visibilityState,
            float anchorX,
            float anchorY,
            ButtonLayoutState layoutState) {
        this.startRawX = startRawX;
        this.startRawY = startRawY;
        this.startViewX = startViewX;
        this.startViewY = startViewY;
        this.dragging = dragging;
        this.touchSlop = touchSlop;
        this.container = container;
        this.button = button;
        this.context = context;
        this.visibilityState = visibilityState;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.layoutState = layoutState;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Records where the finger and the view start and clears any previous drag, and stops
            // the parent from intercepting so a scrolling ancestor cannot take the gesture;
            // returning false lets the view still handle the press.
            case MotionEvent.ACTION_DOWN: {
                startRawX.element = event.getRawX();
                startRawY.element = event.getRawY();
                startViewX.element = view.getX();
                startViewY.element = view.getY();
                dragging.element = false;
                ViewParent parent = view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view itself moves, which would shift
                // any view-relative position mid-drag.
                float dx = event.getRawX() - startRawX.element;
                float dy = event.getRawY() - startRawY.element;
                // Only start dragging once the finger moved past the touch slop.
                if (!dragging.element && Math.hypot(dx, dy) > touchSlop) {
                    // Example: with a slop of 8 px, a move of dx 6 and dy 6 has distance about
                    // 8.49, so dragging starts.
                    dragging.element = true;
                    // Cancelling the long press and the pressed state keeps a long-press action or
                    // pressed highlight from firing once the finger is dragging.
                    view.cancelLongPress();
                    view.setPressed(false);
                }
                if (dragging.element) {
                    // The new position is the start position plus the finger's offset, e.g. a view
                    // at x 100 moved 40 px lands at 140.
                    view.setX(startViewX.element + dx);
                    view.setY(startViewY.element + dy);
                    UpdateHelper.positionMenuButton(
                            container,
                            button,
                            context,
                            visibilityState,
                            anchorX,
                            anchorY,
                            layoutState);
                }
                // Moves are consumed only while dragging, so small jitters before the slop still
                // reach the view's own handling.
                return dragging.element;
            case MotionEvent.ACTION_UP:
            // Both end events release the parent's intercept lock; after a drag the event is
            // consumed, so the view's click does not fire when the finger lifts.
            case MotionEvent.ACTION_CANCEL: {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                if (dragging.element) {
                    view.setPressed(false);
                    UpdateHelper.positionMenuButton(
                            container,
                            button,
                            context,
                            visibilityState,
                            anchorX,
                            anchorY,
                            layoutState);
                }
                return dragging.element;
            }
            default:
                return false;
        }
    }
}
