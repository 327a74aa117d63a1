/*
 * Turns each nonzero scroll step from a generic motion event into one fixed vertical swipe, sent
 * to the peer as JSON.
 */
package app.call;

import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

/** Forwards mouse-wheel and rotary-crown scroll as vertical swipes. */
public final class GenericMotionHandler implements View.OnGenericMotionListener {
   public final PeerSession peer;

   public GenericMotionHandler(PeerSession peer) {
      this.peer = peer;
   }

   @Override
   public final boolean onGenericMotion(View view, MotionEvent event) {
      try {
         // Generic motion other than a scroll returns false so other handlers can use it.
         if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {

            return false;
         } else {
            // The axis that is read depends on the event's source, so events from one source read
            // a different scroll axis than all others.
            float axisValue = event.getAxisValue(event.isFromSource(4194304) ? 26 : 9);
            if (axisValue != (float)0) {
               // The swipe runs down the horizontal center over 300 ms, from 0.3 to 0.7 of the
               // height for a positive value and from 0.7 to 0.3 for a negative one; the size of
               // the value is ignored.
               JSONObject swipe = (new JSONObject()).put("type", "swipe").put("x", 0.5).put("y", axisValue > (float)0 ? 0.3 : 0.7).put("x2", 0.5).put("y2", axisValue > (float)0 ? 0.7 : 0.3).put("duration", 300);
               this.peer.sendJson(swipe);
            }

            // A scroll is consumed even when its value is zero and nothing is sent.
            return true;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
