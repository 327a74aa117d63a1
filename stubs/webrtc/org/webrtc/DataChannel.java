// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    /**
     * Empty here; the SDK's Init carries options such as ordered and id.
     */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    volatile State state = State.CONNECTING;
    volatile Observer observer;
    /** The other end, once the two peers are connected. */
    volatile DataChannel remote;
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong messagesSent = new AtomicLong();

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * Always 0 here, since send delivers at once; the SDK reports bytes still queued.
     */
    public long bufferedAmount() {
        return 0L;
    }

    /** Copies the message and hands it to the other end on the network thread. */
    public boolean send(Buffer buffer) {
        DataChannel other = remote;
        if (state != State.OPEN || other == null) {
            return false;
        }
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        bytesSent.addAndGet(copy.remaining());
        messagesSent.incrementAndGet();
        Buffer delivered = new Buffer(copy, buffer.binary);
        Loopback.post(() -> {
            Observer target = other.observer;
            if (other.state == State.OPEN && target != null) {
                target.onMessage(delivered);
            }
        });
        return true;
    }

    void setState(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        Loopback.post(() -> {
            Observer target = observer;
            if (target != null) {
                target.onStateChange();
            }
        });
    }

    public void close() {
        DataChannel other = remote;
        setState(State.CLOSED);
        if (other != null) {
            other.setState(State.CLOSED);
        }
    }

    /**
     * Only drops the observer; the SDK also frees the native channel.
     */
    public void dispose() {
        observer = null;
    }
}
