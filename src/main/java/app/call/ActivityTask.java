/*
 * Periodic task on the activity's handler. Mode 0 requests the device list every five seconds
 * while the activity is in client mode, has no session and is not finishing. Any other mode
 * refreshes the host UI every 1.2 seconds while in host mode.
 */
package app.call;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

public final class ActivityTask implements Runnable {
   public final AndroidRemoteActivity activity;
   public final int mode;

   public ActivityTask(AndroidRemoteActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         if (!this.activity.hostMode && this.activity.session == null && !this.activity.isFinishing()) {
            this.activity.requestDeviceList();
            // Reposting this same instance is what makes the task repeat; once its condition fails
            // it stops until something posts it again.
            this.activity.handler.postDelayed(this, 5000L);
         }
         break;
      default:
         if (this.activity.hostMode) {
            this.activity.showHostUi();
            this.activity.handler.postDelayed(this, 1200L);
         }
      }

   }
}
