/*
 * Forwards WebRTC renderer events to the activity: the first frame and each resolution change post
 * a UI-thread task, and a resolution change first stores the frame size as displayed after
 * rotation.
 */
package app.call;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

import org.webrtc.RendererCommon;

public final class RendererListener implements RendererCommon.RendererEvents {
   public final AndroidRemoteActivity activity;

   public RendererListener(AndroidRemoteActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onFirstFrameRendered() {
      this.activity.runOnUiThread(new RemoteActivityTask(this.activity, 2));
   }

   @Override
   public final void onFrameResolutionChanged(int width, int height, int rotation) {
      AndroidRemoteActivity activity = this.activity;
      boolean upright;
      // At 90 or 270 degrees the frame is shown on its side, so width and height are swapped; for
      // example, 1280x720 at 90 stores 720 wide and 1280 high.
      if (rotation % 180 == 0) {
         upright = true;
      } else {
         upright = false;
      }

      activity.videoWidth = upright ? width : height;
      this.activity.videoHeight = upright ? height : width;
      this.activity.runOnUiThread(new RemoteActivityTask(this.activity, 1));
   }
}
