/*
 * Kotlin callback that takes a string from the host service. Mode 0 stops sharing with it at once,
 * and any other mode posts it to the service's handler as a status update.
 */
package app.call;

import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class HostMessageHandler implements Function1 {
   public final RemoteHostService service;
   public final int mode;

   public HostMessageHandler(RemoteHostService service, int mode) {
      this.mode = mode;
      this.service = service;
   }

   @Override
   public final Object invoke(Object argument) {
      RemoteHostService service;
      String text;
      switch(this.mode) {
      case 0:
         service = this.service;
         text = (String)argument;
         service.stopSharing(text);
         break;
      default:
         service = this.service;
         text = (String)argument;
         // Going through the handler moves the status change onto that handler's thread, where
         // HostTask drops it if the service has stopped by then.
         service.handler.post(new HostTask(service, text, 1));
      }

      return Unit.INSTANCE;
   }
}
