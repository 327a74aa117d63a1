/*
 * Result callback for the signaling session's HTTP requests. Mode 0 shuts the HTTP client down
 * after a close or leave reply, and any other mode handles the reply to a create or join request.
 */
package app.call;

import android.os.SystemClock;

import app.result.Result;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

import app.update.verify.UpdateHelper;
import kotlin.Unit;

public final class SessionCallback implements Function1 {
   public final SignalingSession session;
   public final int mode;

   public SessionCallback(SignalingSession session, int mode) {
      this.mode = mode;
      this.session = session;
   }

   @Override
   public final Object invoke(Object argument) {
      try {
         SignalingSession session;
         switch(this.mode) {
         case 0:
            session = this.session;
            session.httpClient.shutdown();
            break;
         default:
            session = this.session;
            // A reply that arrives after close is ignored, so a closed session never restarts its
            // poll loop.
            if (!session.closed) {
               Object value = ((Result)argument).value;
               // The argument is a Result wrapper whose value is either the JSON reply or a
               // failure.
               Throwable error = Result.exceptionOrNull(value);
               if (error == null) {
                  JSONObject response = (JSONObject)value;
                  session.room = response.getString("room");
                  // generation falls back to 0 when the reply has none; it is sent back with every
                  // later poll, signal, stats and close request.
                  session.generation = response.optLong("generation");
                  UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                  ((Function1)session.onJoined).invoke(response);
                  // Polling starts only after room is set, because poll does nothing while room is
                  // blank.
                  session.poll();
               } else {
                  Function1 onError = session.onError;
                  String message = error.getMessage();
                  // A failure without a message is reported with a fixed fallback text.
                  onError.invoke(message == null ? "\u65e0\u6cd5\u5efa\u7acb\u4f1a\u8bdd" : message);
               }
            }
         }

         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
