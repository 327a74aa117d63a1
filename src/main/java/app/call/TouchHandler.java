/*
 * Touch listener for the remote video view. Single-finger events go to the gesture detector, and
 * on release a drag longer than the threshold is sent to the peer as a swipe between normalized
 * frame points. A second finger switches the gesture to local pinch-zoom and pan on the activity's
 * viewport and blocks taps and swipes until the next down. The Ref fields are shared with
 * GestureHandler: this listener resets them on down and reads the double-tap and long-press flags
 * on release, so those gestures do not also send a swipe.
 */
package app.call;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import org.json.JSONObject;

import app.update.verify.UpdateHelper;

/** One-finger tap/drag/swipe plus two-finger pan and pinch-to-zoom. */
public final class TouchHandler implements View.OnTouchListener {
   public final AndroidRemoteActivity activity;
   /**
    * Normalized frame point of the down event, or null when the touch fell outside the frame or
    * the gesture turned multi-touch.
    */
   public final Ref.ObjectRef startPoint;
   public final Ref.FloatRef downX;
   public final Ref.FloatRef downY;
   public final Ref.LongRef downTime;
   public final Ref.BooleanRef multiTouch;
   public final Ref.BooleanRef scrolled;
   public final Ref.BooleanRef doubleTapped;
   public final Ref.BooleanRef longPressed;
   public final GestureDetector gestureDetector;
   /**
    * Midpoint of the two fingers at the last pointer event, in view pixels; it serves as the zoom
    * anchor and as the reference for panning.
    */
   public final Ref.FloatRef focusX;
   public final Ref.FloatRef focusY;
   /**
    * Finger spread at the last pointer event, in view pixels; the ratio of the current spread to
    * it gives the zoom factor.
    */
   public final Ref.FloatRef pinchDistance;
   /**
    * Minimum travel in view pixels for a release to count as a swipe.
    */
   public final int swipeThreshold;
   public final PeerSession peer;

   public TouchHandler(Ref.ObjectRef startPoint, AndroidRemoteActivity activity, Ref.FloatRef downX, Ref.FloatRef downY, Ref.LongRef downTime, Ref.BooleanRef multiTouch, Ref.BooleanRef scrolled, Ref.BooleanRef doubleTapped, Ref.BooleanRef longPressed, GestureDetector gestureDetector, Ref.FloatRef focusX, Ref.FloatRef focusY, Ref.FloatRef pinchDistance, int swipeThreshold, PeerSession peer) {
      this.startPoint = startPoint;
      this.activity = activity;
      this.downX = downX;
      this.downY = downY;
      this.downTime = downTime;
      this.multiTouch = multiTouch;
      this.scrolled = scrolled;
      this.doubleTapped = doubleTapped;
      this.longPressed = longPressed;
      this.gestureDetector = gestureDetector;
      this.focusX = focusX;
      this.focusY = focusY;
      this.pinchDistance = pinchDistance;
      this.swipeThreshold = swipeThreshold;
      this.peer = peer;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      try {
         ViewParent parent = view.getParent();
         if (parent != null) {
            // Keeps parent views from intercepting the gesture; the request is released again on
            // up and on cancel.
            parent.requestDisallowInterceptTouchEvent(true);
         }

         switch(event.getActionMasked()) {
         // Down (action 0) starts a new gesture: it records the start point, position and time,
         // and clears every flag left over from the last gesture.
         case 0:
            // The start point is not clamped, so a down outside the frame leaves it null and rules
            // out a swipe for this gesture.
            this.startPoint.element = this.activity.viewport.toNormalized(false, event.getX(), event.getY());
            this.downX.element = event.getX();
            this.downY.element = event.getY();
            this.downTime.element = event.getEventTime();
            this.multiTouch.element = false;
            this.scrolled.element = false;
            this.doubleTapped.element = false;
            this.longPressed.element = false;
            this.gestureDetector.onTouchEvent(event);
            return true;
         case 1:
            // An up after a two-finger gesture sends nothing, because the detector was already
            // cancelled when the second finger landed.
            if (!this.multiTouch.element) {
               this.gestureDetector.onTouchEvent(event);
               Pair start = (Pair)this.startPoint.element;
               // Travel is measured in view pixels from the down position, not in normalized
               // units.
               float distance = (float)Math.hypot((double)(event.getX() - this.downX.element), (double)(event.getY() - this.downY.element));
               // A swipe needs the view unpaused, no double tap or long press in this gesture, a
               // start inside the frame and more than swipeThreshold pixels of travel; for
               // example, 40 px of travel against a threshold of 24 qualifies.
               if (!this.activity.paused && !this.doubleTapped.element && !this.longPressed.element && start != null && distance > (float)this.swipeThreshold) {
                  // The end point is clamped into the frame, so a drag that leaves the video still
                  // ends on its edge.
                  Pair end = this.activity.viewport.toNormalized(true, event.getX(), event.getY());
                  if (end != null) {
                     // duration is the number of milliseconds from down to up, so the remote swipe
                     // takes as long as the local drag.
                     JSONObject swipe = (new JSONObject()).put("type", "swipe").put("x", start.getFirst()).put("y", start.getSecond()).put("x2", end.getFirst()).put("y2", end.getSecond()).put("duration", event.getEventTime() - this.downTime.element);
                     this.peer.sendJson(swipe);
                  }
               }
            }

            // Passes the current zoom scale to the peer on every release, including after a pinch.
            this.peer.updateResolution(this.activity.viewport.scale);
            this.startPoint.element = null;
            ViewParent upParent = view.getParent();
            if (upParent != null) {
               upParent.requestDisallowInterceptTouchEvent(false);
            }

            return true;
         case 2:
            // With two or more fingers, only the first two pointers drive pinch and pan; any
            // further fingers are ignored.
            if (event.getPointerCount() >= 2) {
               float centerX = (event.getX(0) + event.getX(1)) / (float)2;
               float centerY = (event.getY(0) + event.getY(1)) / (float)2;
               float distance = (float)Math.hypot((double)(event.getX(0) - event.getX(1)), (double)(event.getY(0) - event.getY(1)));
               float previousDistance = this.pinchDistance.element;
               // A zero previous spread, with both fingers at one point, skips zooming instead of
               // dividing by zero.
               if (previousDistance > (float)0) {
                  ZoomPanState viewport = this.activity.viewport;
                  float factor = distance / previousDistance;
                  float anchorX = this.focusX.element;
                  float anchorY = this.focusY.element;
                  // Skips zooming for an infinite, NaN or non-positive ratio or an empty frame,
                  // any of which would make the relative position below undefined.
                  if (!Float.isInfinite(factor) && !Float.isNaN(factor) && !(factor <= 0.0F) && !(viewport.scaledWidth() <= 0.0F) && !(viewport.scaledHeight() <= 0.0F)) {
                     // Keep the frame point under the pinch focus fixed while scaling.
                     float relativeX = (anchorX - viewport.offsetX()) / viewport.scaledWidth();
                     float relativeY = (anchorY - viewport.offsetY()) / viewport.scaledHeight();
                     // Scale stays between 1 and the viewport's maximum; for example, a spread
                     // going from 200 to 300 px multiplies the scale by 1.5.
                     viewport.scale = UpdateHelper.clampFloat(viewport.scale * factor, 1.0F, viewport.maxScale());
                     // Solves offsetX = anchorX - scaledWidth * relativeX for panX by undoing
                     // offsetX's centering term, so the same frame point stays under the anchor
                     // after the scale change.
                     viewport.panX = anchorX - viewport.scaledWidth() * relativeX - ((float)viewport.viewWidth - viewport.scaledWidth()) / 2.0F;
                     viewport.panY = anchorY - viewport.scaledHeight() * relativeY - ((float)viewport.viewHeight - viewport.scaledHeight()) / 2.0F;
                     viewport.clampPan();
                  }
               }

               ZoomPanState viewport = this.activity.viewport;
               // Then pans by how far the two-finger midpoint has moved since the last event, so
               // zooming and dragging can happen in one motion.
               viewport.panX += centerX - this.focusX.element;
               viewport.panY += centerY - this.focusY.element;
               viewport.clampPan();
               // The new midpoint and spread become the reference for the next move event.
               this.focusX.element = centerX;
               this.focusY.element = centerY;
               this.pinchDistance.element = distance;
               this.activity.updateViewport();
               return true;
            }

            // One-finger moves go to the detector for scroll and long-press tracking; moves left
            // after a second finger lifts are not fed to it.
            if (!this.multiTouch.element) {
               this.gestureDetector.onTouchEvent(event);
               return true;
            }
            break;
         case 3:
            // Cancel (action 3) is forwarded to the detector and then sets multiTouch, so the
            // release of this gesture cannot send a swipe.
            this.gestureDetector.onTouchEvent(event);
            this.startPoint.element = null;
            this.multiTouch.element = true;
            ViewParent cancelParent = view.getParent();
            if (cancelParent != null) {
               cancelParent.requestDisallowInterceptTouchEvent(false);
            }

            return true;
         // A second finger down (action 5) marks the gesture as multi-touch and drops the start
         // point, so no tap or swipe follows.
         case 5:
            this.multiTouch.element = true;
            this.startPoint.element = null;
            // A copy of the event with its action set to cancel clears the detector's pending tap
            // and long press; only the copy is changed and recycled.
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(3);
            this.gestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            // Seeds the midpoint and the spread from the first two pointers, so the first move
            // event has a reference to compare against.
            this.focusX.element = (event.getX(0) + event.getX(1)) / (float)2;
            this.focusY.element = (event.getY(0) + event.getY(1)) / (float)2;
            this.pinchDistance.element = (float)Math.hypot((double)(event.getX(0) - event.getX(1)), (double)(event.getY(0) - event.getY(1)));
            return true;
         default:
         }

         // Other actions, such as a second finger lifting, are consumed with no effect.
         return true;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
