// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in's network: the peer connections of this JVM by id, and the one thread that carries
 * what passes between them and runs their observers, off the caller's thread as the SDK does.
 */
final class Loopback {
    static final Map<String, PeerConnection> PEERS = new ConcurrentHashMap<>();
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-loopback");
        thread.setDaemon(true);
        return thread;
    });

    private Loopback() {
    }

    static void post(Runnable task) {
        NETWORK.execute(task);
    }
}
