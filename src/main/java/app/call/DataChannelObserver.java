/*
 * Reads text messages on a peer session's data channel, but only the caller side acts on them.
 * Each message is decoded as UTF-8 JSON and posted to the main thread, where the running host
 * service handles it if there is one. Binary messages, malformed JSON and anything arriving after
 * the session closed are dropped.
 */
package app.call;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

/**
 * The control channel's messages: on the sharing side (the caller) each JSON message is handed to
 * the host service on the main thread.
 */
public final class DataChannelObserver implements DataChannel.Observer {
    public final PeerSession session;
    public final DataChannel channel;

    public DataChannelObserver(PeerSession session, DataChannel channel) {
        this.session = session;
        this.channel = channel;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (this.session.closed.get() || buffer.binary || !this.session.isCaller) {
            return;
        }
        ByteBuffer data = buffer.data;
        // The bytes are copied from the buffer's position up to its limit on this thread, so the
        // posted task never reads the channel's buffer.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        JSONObject message;
        try {
            message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return;
        }
        this.session.mainHandler.post(() -> {
            RemoteHostService host = RemoteHostService.instance;
            // closed is checked again because the session may close between the post and the run.
            // A missing service instance also skips the message.
            if (host != null && !this.session.closed.get()) {
                host.handleControl(message);
            }
        });
    }
}
