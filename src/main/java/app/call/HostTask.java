/*
 * Runnable that carries one message to the host service on its handler: mode 0 stops sharing with
 * the message, and any other mode sets it as the status.
 */
package app.call;

import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

public final class HostTask implements Runnable {
   public final RemoteHostService service;
   public final String message;
   public final int mode;

   public HostTask(RemoteHostService service, String message, int mode) {
      this.mode = mode;
      this.service = service;
      this.message = message;
   }

   @Override
   public final void run() {
      RemoteHostService service;
      String text;
      switch(this.mode) {
      case 0:
         service = this.service;
         text = this.message;
         service.stopSharing(text);
         break;
      default:
         service = this.service;
         text = this.message;
         // The stopped check runs when the task runs, so a status posted just before the service
         // stopped is dropped.
         if (!service.stopped) {
            service.setStatus(text);
         }
      }

   }
}
