/*
 * Gesture-detector callbacks that turn taps, double taps and long presses into pointer events sent
 * through the activity, and that pan the local view on scroll while paused. The four boolean refs
 * are shared with the touch listener. It resets them on each down event and reads them on release
 * to decide whether a drag still counts as a swipe.
 */
package app.call;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

/** Maps one-finger taps, double taps and long presses to remote input. */
public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
   public final Ref.BooleanRef doubleTapped;
   public final AndroidRemoteActivity activity;
   public final Ref.BooleanRef multiTouch;
   public final Ref.BooleanRef scrolled;
   public final Ref.BooleanRef longPressed;

   public GestureHandler(Ref.BooleanRef doubleTapped, AndroidRemoteActivity activity, Ref.BooleanRef multiTouch, Ref.BooleanRef scrolled, Ref.BooleanRef longPressed) {
      this.doubleTapped = doubleTapped;
      this.activity = activity;
      this.multiTouch = multiTouch;
      this.scrolled = scrolled;
      this.longPressed = longPressed;
   }

   @Override
   public final boolean onDown(MotionEvent e) {
      // Returning true on down is required for the detector to go on reporting the later tap,
      // scroll and long-press callbacks for this gesture.
      return true;
   }

   @Override
   public final boolean onDoubleTap(MotionEvent e) {
      // Set before sending, so the touch listener's release handling skips the swipe for this
      // gesture.
      this.doubleTapped.element = true;
      // The point is not clamped, so a double tap outside the displayed frame comes back null and
      // sends nothing.
      Pair point = this.activity.viewport.toNormalized(false, e.getX(), e.getY());
      if (point != null) {
         AndroidRemoteActivity.sendPointerEvent(this.activity, "double", point);
      }

      return true;
   }

   @Override
   public final boolean onSingleTapConfirmed(MotionEvent e) {
      // A confirmed single tap is dropped once a second finger has touched, because that gesture
      // belongs to pinch and pan.
      if (!this.multiTouch.element) {
         Pair point = this.activity.viewport.toNormalized(false, e.getX(), e.getY());
         if (point != null) {
            AndroidRemoteActivity.sendPointerEvent(this.activity, "tap", point);
         }
      }

      return true;
   }

   @Override
   public final void onLongPress(MotionEvent e) {
      // A press that has already moved or used two fingers is not a long press; the flag set here
      // keeps the release from also sending a swipe.
      if (!this.multiTouch.element && !this.scrolled.element) {
         this.longPressed.element = true;
         Pair point = this.activity.viewport.toNormalized(false, e.getX(), e.getY());
         if (point != null) {
            AndroidRemoteActivity.sendPointerEvent(this.activity, "long", point);
         }

      }
   }

   @Override
   public final boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
      this.scrolled.element = true;
      // Scrolling moves the local zoomed view only while paused; otherwise the drag is left to the
      // touch listener, which sends it as a swipe on release.
      if (this.activity.paused && !this.multiTouch.element) {
         ZoomPanState viewport = this.activity.viewport;
         // distanceX and distanceY are the previous position minus the current one, so they are
         // negated to make the content follow the finger.
         viewport.panX += -distanceX;
         viewport.panY += -distanceY;
         viewport.clampPan();
         this.activity.updateViewport();
      }

      return true;
   }
}
