/*
 * When the media projection stops, runs the stop task, unless the streamer's paused flag is set at
 * that moment.
 */
package app.call;

import android.media.projection.MediaProjection;

public final class ProjectionCallback extends MediaProjection.Callback {
   public final ScreenStreamer session;
   public final ViewToggleTask stopper;

   public ProjectionCallback(ScreenStreamer session, ViewToggleTask stopper) {
      this.session = session;
      this.stopper = stopper;
   }

   @Override
   public final void onStop() {
      if (!this.session.paused) {
         this.stopper.call();
      }
   }
}
