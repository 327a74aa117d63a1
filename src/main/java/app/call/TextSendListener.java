/*
 * Dialog button handler that sends the edit field's text to the active peer as one text message,
 * and does nothing when there is no session or no peer channel.
 */
package app.call;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

import kotlin.text.StringsKt;
import org.json.JSONObject;

public final class TextSendListener implements DialogInterface.OnClickListener {
   public final AndroidRemoteActivity activity;
   public final EditText input;

   public TextSendListener(AndroidRemoteActivity activity, EditText input) {
      this.activity = activity;
      this.input = input;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      try {
         // The session and the channel are read at click time, so a dialog left open after the
         // session has ended sends nothing.
         SignalingSession session = this.activity.session;
         if (session != null) {
            PeerSession peer = session.channel;
            if (peer != null) {
               // Passes the field text with a limit of 2000 to StringsKt.take.
               JSONObject message = (new JSONObject()).put("type", "text").put("text", StringsKt.take(this.input.getText().toString(), 2000));
               peer.sendJson(message);
            }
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
