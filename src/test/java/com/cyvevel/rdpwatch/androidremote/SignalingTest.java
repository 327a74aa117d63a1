/*
 * Robolectric tests of the peer and signaling layer under the Android remote pages, each on a
 * fresh RemotePair. The first test connects a shared phone and a viewing watch, then checks that
 * frames arrive at the captured size and that a control message becomes a global action. The
 * second checks where sendJson refuses to send, and how updateResolution changes the phone's
 * requested edge. The third works on the host's SignalingSession: its outgoing queue limit,
 * requeueing after a failed poll, dropping signals when the generation changes, and giving up when
 * the server is gone.
 */
package com.cyvevel.rdpwatch.androidremote;

import static com.cyvevel.rdpwatch.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.result.Result;
import java.time.Duration;

import kotlin.Result.Failure;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.call.PeerSession;
import app.call.SignalingSession;

/** The groundwork of jobs 20–23: two peers built by the app's classes meet through the server and the WebRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {
    private RemotePair pair;

    @Before
    public void setUp() throws Exception {
        pair = new RemotePair();
    }

    @After
    public void tearDown() {
        pair.app.server.stop();
    }

    @Test
    public void hostAndViewerConnectAndExchangeVideoAndControl() throws Exception {
        RemoteHostService host = pair.share();
        assertEquals(12, host.pairingCode.length());
        AndroidRemoteActivity viewer = pair.view();
        PeerSession viewerPeer = viewer.session.channel;
        // The two ends' peers are read from their sessions, and both must report connected.
        PeerSession hostPeer = host.session.channel;
        assertTrue(viewerPeer.connected && hostPeer.connected);
        // The viewer's renderer gets the phone's frames at the captured size.
        assertEquals(host.screenSharer.captureWidth, viewer.videoWidth);
        // More than three rendered frames shows the stream keeps flowing, beyond a single first
        // frame.
        runUntil(() -> viewer.frameSink.renderer.framesRendered > 3);
        // A control message crosses the data channel and becomes a gesture on the phone.
        assertTrue(viewerPeer.sendJson(new JSONObject().put("type", "global").put("action", "home")));
        runUntil(() -> !shadowOf(host).getGlobalActionsPerformed().isEmpty());
        // The "home" action arrives on the phone as global action 2.
        assertEquals(2, (int) shadowOf(host).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void sendJsonRefusesWhatItCannotCarryAndQualityFollowsZoom() throws Exception {
        RemoteHostService host = pair.share();
        AndroidRemoteActivity viewer = pair.view();
        PeerSession peer = viewer.session.channel;
        // An 8200-character text makes the message too large, so sendJson returns false instead of
        // sending it.
        char[] big = new char[8200];
        java.util.Arrays.fill(big, 'x');
        assertFalse(peer.sendJson(new JSONObject().put("type", "text").put("text", new String(big))));
        // Zoomed in past 1.15 the viewer asks for 1920 pixels once; back out, for 1280.
        peer.updateResolution(2.0F);
        peer.updateResolution(2.5F);
        runUntil(() -> host.screenSharer.requestedEdge == 1920);
        peer.updateResolution(1.0F);
        runUntil(() -> host.screenSharer.requestedEdge == 1280);
        // Once the control channel is closed, even a small message is refused.
        peer.controlChannel.close();
        assertFalse(peer.sendJson(new JSONObject().put("type", "tap")));
    }

    @Test
    public void theOutgoingQueueIsBoundedRequeuedAndClearedAndPollingGivesUp() throws Exception {
        RemoteHostService host = pair.share();
        SignalingSession session = host.session;
        // 300 signals are queued while nothing sends them, and the queue holds at 256.
        for (int i = 0; i < 300; i++) {
            session.send("ice", new JSONObject().put("n", i));
        }
        assertEquals(256, session.outgoing.size());
        // A failed poll puts its signals back behind what was queued meanwhile.
        JSONArray sent = new JSONArray().put(new JSONObject().put("type", "ice").put("n", -1));
        session.outgoing.clear();
        // polling is set by hand, as an in-flight poll would set it, before its completion
        // callback is invoked with a failed result.
        session.polling = true;
        new app.menu.ActivityTask(session, sent, 3).invoke(new Result(new Failure(new java.io.IOException("lost"))));
        assertEquals(1, session.outgoing.size());
        // A reply with a new generation drops what was queued for the old one.
        session.polling = true;
        // A successful reply carrying the next generation clears the queue.
        new app.menu.ActivityTask(session, new JSONArray(), 3).invoke(new Result(new JSONObject().put("state", "waiting")
                .put("generation", session.generation + 1)));
        assertTrue(session.outgoing.isEmpty());
        // With the server gone, polling gives up once 30 s passed since the last answer.
        pair.app.server.stop();
        long lost = SystemClock.elapsedRealtime();
        runUntil(() -> host.stopped);
        // The stop comes only after at least 30 s of elapsed time, and it leaves the network
        // failure message.
        assertTrue(SystemClock.elapsedRealtime() - lost >= 30000L);
        assertEquals("网络连接失败，请检查网络后重试", host.status);
    }
}
