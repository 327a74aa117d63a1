/*
 * Client side of a room-based signaling exchange over HTTP. join sends a create or join request,
 * and its reply, handled by SessionCallback, stores room and generation and then starts poll. send
 * only queues a signal, so signals leave with the next poll, which carries up to 32 of them
 * together with the cursor and generation. close marks the session closed and drops the queued
 * signals and the peer. It then either sends a close or leave request and shuts the HTTP client
 * down after the reply, or, with no room, shuts the client down at once.
 */
package app.call;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ui.SessionRepository;
import app.menu.ClientType;
import app.menu.DispatchTask;
import app.menu.FeatureGate;
import app.menu.ActivityTask;
import kotlin.Unit;

/** Runs room signaling over HTTP polling. */
public final class SignalingSession {
   /**
    * Sent as the poll's "after" value; this class only reads it.
    */
   public long cursor;
   public PeerSession channel;
   /**
    * Set while a poll request is out, so a second overlapping poll is not issued; poll itself
    * never clears it.
    */
   public boolean polling;
   public final boolean isHost;
   public String room;
   /**
    * Copied from the join reply and attached to each queued signal and to each poll, stats and
    * close request.
    */
   public long generation;
   public boolean closed;
   public final FunctionReferenceImpl onJoined;
   public final SessionRepository httpClient;
   public final Handler handler;
   public final Function1 onError;
   /**
    * Thread-safe queue of signal objects waiting for the next poll, so send and poll need no lock
    * between them.
    */
   public final ConcurrentLinkedQueue outgoing;
   public long createdAt;

   /**
    * onJoined must be a FunctionReferenceImpl, or the cast throws.
    */
   public SignalingSession(ContextWrapper context, boolean isHost, Function1 onJoined, Function1 onError) {
      this.isHost = isHost;
      this.onJoined = (FunctionReferenceImpl)onJoined;
      this.onError = onError;
      this.httpClient = new SessionRepository(context);
      // Handler on the main looper; close removes all of its pending callbacks and messages.
      this.handler = new Handler(Looper.getMainLooper());
      this.outgoing = new ConcurrentLinkedQueue();
      this.createdAt = SystemClock.elapsedRealtime();
      // room starts empty, which keeps poll, report and the close request from running until a
      // join reply sets it.
      this.room = "";
   }

   public final void join(String code, String targetRoom) throws JSONException {
      ClientType type = ClientType.ANDROID_REMOTE;
      // When the feature rule for this client type is disabled, the rule's message goes to onError
      // and no request is made.
      if (!FeatureGate.gate.getRule(type).enabled) {
         this.onError.invoke(FeatureGate.gate.getRule(type).message);
      } else {
         SessionRepository repository = this.httpClient;
         // Host sessions create a room and others join one; both requests carry the code and the
         // target room.
         JSONObject request = (new JSONObject()).put("op", this.isHost ? "create" : "join").put("code", code).put("room", targetRoom);
         SessionCallback callback = new SessionCallback(this, 1);
         repository.postTask(callback, new DispatchTask(repository, request, 4));
      }
   }

   public final void poll() {
      try {
         // Nothing happens after close, while a poll is already out, or before a room is known.
         if (!this.closed && !this.polling && !StringsKt.isBlank(this.room)) {
            this.polling = true;
            JSONArray signals = new JSONArray();
            ConcurrentLinkedQueue queue = this.outgoing;
            // At most 32 signals go per poll; for example, with 50 queued, 32 go now and 18 wait.
            // The null check covers the queue emptying after its size was read, as close clears
            // it.
            int count = Math.min(32, queue.size());

            for(int index = 0; index < count; ++index) {
               JSONObject signal = (JSONObject)queue.poll();
               if (signal != null) {
                  signals.put(signal);
               }
            }

            JSONObject request = (new JSONObject()).put("op", "poll").put("room", this.room).put("generation", this.generation).put("after", this.cursor).put("signals", signals);
            // The drained signals are handed to the reply callback together with the session.
            ActivityTask callback = new ActivityTask(this, signals, 3);
            SessionRepository repository = this.httpClient;
            repository.postTask(callback, new DispatchTask(repository, request, 4));
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   public final void send(String type, JSONObject data) {
      try {
         if (!this.closed) {
            ConcurrentLinkedQueue queue = this.outgoing;
            // The queue is capped at 256 entries; further signals are dropped without notice until
            // polls drain it.
            if (queue.size() < 256) {
               queue.add((new JSONObject()).put("type", type).put("data", data).put("generation", this.generation));
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void report(JSONObject stats) throws JSONException {
      // Stats go out only while the session is open and has a room, and the reply is discarded.
      if (!this.closed && !StringsKt.isBlank(this.room)) {
         JSONObject request = (new JSONObject()).put("op", "stats").put("room", this.room).put("generation", this.generation).put("stats", stats);
         SessionRepository repository = this.httpClient;
         repository.postTask(result -> Unit.INSTANCE, new DispatchTask(repository, request, 4));
      }
   }

   public final void close() {
      try {
         if (!this.closed) {
            this.closed = true;
            // A null token removes every pending callback and message on this handler, whatever
            // posted it.
            this.handler.removeCallbacksAndMessages((Object)null);
            this.outgoing.clear();
            PeerSession peer = this.channel;
            if (peer != null) {
               peer.close();
            }

            this.channel = null;
            // Without a room there is no server request to make, so the HTTP client shuts down at
            // once; otherwise SessionCallback mode 0 shuts it down after the reply.
            if (!StringsKt.isBlank(this.room)) {
               SessionRepository repository = this.httpClient;
               JSONObject request = (new JSONObject()).put("op", this.isHost ? "close" : "leave").put("room", this.room).put("generation", this.generation);
               SessionCallback callback = new SessionCallback(this, 0);
               repository.postTask(callback, new DispatchTask(repository, request, 4));
            } else {
               this.httpClient.shutdown();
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
