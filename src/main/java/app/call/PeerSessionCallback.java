/*
 * Serves a PeerSession in two roles. As a Function1, it takes a created SDP and sets it as the
 * local description. It then sends it through the session's signaler under the key sdp, as an
 * offer for mode 0 or an answer for any other mode. As a stats callback, it flattens a report into
 * one JSON object and passes it to the session's error callback.
 */
package app.call;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

import secure.store.SecureKeyStore;

/**
 * Mode 0 takes a created offer and mode 1 a created answer: set as the local description, then
 * signalled. Mode 2 turns a stats report into the stats message for the server.
 */
public final class PeerSessionCallback implements Function1, RTCStatsCollectorCallback {
    public final PeerSession session;
    public final int mode;

    public PeerSessionCallback(PeerSession session, int mode) {
        this.session = session;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object value) {
        SessionDescription sdp = (SessionDescription) value;
        // The signaler is invoked right after setLocalDescription is called, without waiting for
        // that call's observer.
        this.session.peerConnection.setLocalDescription(new SecureKeyStore(this.session, null, 4), sdp);
        try {
            this.session.signaler.invoke(this.mode == 0 ? "offer" : "answer", new JSONObject().put("sdp", sdp.description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        if (this.session.closed.get()) {
            return;
        }
        JSONObject stats = new JSONObject();
        try {
            for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                RTCStats item = entry.getValue();
                for (Map.Entry<String, Object> member : item.getMembers().entrySet()) {
                    // Keys take the form type.member, for example inbound-rtp.bytesReceived.
                    stats.put(item.getType() + "." + member.getKey(), member.getValue());
                }
            }
            stats.put("timestamp_us", report.getTimestampUs());
        } catch (JSONException e) {
            return;
        }
        // lastStatsTime records the delivery in elapsed-realtime milliseconds, which do not jump
        // when the wall clock changes.
        this.session.lastStatsTime = android.os.SystemClock.elapsedRealtime();
        ((kotlin.jvm.functions.Function1) this.session.error).invoke(stats);
    }
}
