// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String PEER_LINE = "a=x-loopback-peer:";

    final String id = UUID.randomUUID().toString();
    final Observer observer;
    RTCConfiguration configuration;
    final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    volatile SessionDescription localDescription;
    volatile SessionDescription remoteDescription;
    volatile String remoteId;
    volatile boolean remoteCandidate;
    volatile PeerConnectionState state = PeerConnectionState.NEW;
    /** The sinks this peer hung on its own tracks to carry their frames to the other side. */
    final List<Object[]> forwards = new CopyOnWriteArrayList<>();
    volatile long framesReceived;
    volatile long bytesReceived;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        Loopback.PEERS.put(id, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    /** The description names this peer and what it sends, so the other side can find both. */
    private String describe() {
        // Writes a minimal SDP of its own, with a private attribute line carrying this peer's id;
        // the SDK writes a full description with codecs and transport data.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(Math.abs(id.hashCode())).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\n")
                .append(PEER_LINE).append(id).append("\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getSender().track();
            if (track != null) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:LINK ").append(track.id()).append("\r\n");
            }
        }
        for (DataChannel channel : channels) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=label:").append(channel.label()).append("\r\n");
        }
        return sdp.toString();
    }

    /**
     * Constraints are ignored here and the offer never fails, unlike the SDK.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        Loopback.post(() -> observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        Loopback.post(() -> {
            if (remoteDescription == null) {
                observer.onCreateFailure("CreateAnswer called without remote offer");
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        Loopback.post(() -> {
            if (state == PeerConnectionState.CLOSED) {
                observer.onSetFailure("closed");
                return;
            }
            boolean first = localDescription == null;
            localDescription = sdp;
            this.observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            // Gathering runs only for the first local description and yields one host candidate;
            // the SDK gathers real candidates for the configured ICE servers.
            if (first) {
                // One host candidate on the loopback interface, naming this peer.
                this.observer.onIceGatheringChange(IceGatheringState.GATHERING);
                this.observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host x-loopback-peer " + id));
                this.observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            tryConnect();
        });
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        Loopback.post(() -> {
            // Any description without the peer line is rejected, so SDP from the real SDK fails
            // here.
            int at = sdp.description.indexOf(PEER_LINE);
            if (at < 0 || state == PeerConnectionState.CLOSED) {
                observer.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            int end = sdp.description.indexOf("\r\n", at);
            remoteId = sdp.description.substring(at + PEER_LINE.length(), end);
            remoteDescription = sdp;
            this.observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            tryConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only candidates made by this stub are accepted; the SDK accepts any well-formed
        // candidate.
        if (state == PeerConnectionState.CLOSED || !candidate.sdp.contains("x-loopback-peer ")) {
            return false;
        }
        Loopback.post(() -> {
            remoteCandidate = true;
            tryConnect();
        });
        return true;
    }

    /** Both sides have each other's description and candidate: the connection comes up for both. */
    private void tryConnect() {
        PeerConnection peer = remoteId == null ? null : Loopback.PEERS.get(remoteId);
        // The link comes up only when both peers live in this JVM and each holds both descriptions
        // and a remote candidate.
        if (peer == null || state != PeerConnectionState.NEW || peer.state != PeerConnectionState.NEW || localDescription == null
                || remoteDescription == null || !remoteCandidate || peer.localDescription == null
                || peer.remoteDescription == null || !peer.remoteCandidate) {
            return;
        }
        for (PeerConnection side : new PeerConnection[]{this, peer}) {
            side.changeState(PeerConnectionState.CONNECTING, IceConnectionState.CHECKING);
            side.changeState(PeerConnectionState.CONNECTED, IceConnectionState.CONNECTED);
        }
        link(this, peer);
        link(peer, this);
    }

    private void changeState(PeerConnectionState newState, IceConnectionState iceState) {
        state = newState;
        observer.onIceConnectionChange(iceState);
        observer.onConnectionChange(newState);
    }

    /** What from sends reaches to: its data channels and its video tracks. */
    private static void link(PeerConnection from, PeerConnection to) {
        for (DataChannel channel : from.channels) {
            if (channel.remote == null) {
                DataChannel other = new DataChannel(channel.label());
                other.remote = channel;
                channel.remote = other;
                to.channels.add(other);
                to.observer.onDataChannel(other);
                channel.setState(DataChannel.State.OPEN);
                other.setState(DataChannel.State.OPEN);
            }
        }
        for (RtpTransceiver transceiver : from.transceivers) {
            MediaStreamTrack track = transceiver.getSender().track();
            if (track instanceof VideoTrack) {
                VideoTrack received = new VideoTrack(track.id());
                VideoSink forward = frame -> {
                    to.framesReceived++;
                    // Bytes are estimated as one I420 frame, width*height*3/2, so 640x480 counts
                    // 460800; nothing is encoded, unlike the SDK.
                    to.bytesReceived += (long) frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2;
                    for (VideoSink sink : received.sinks) {
                        sink.onFrame(frame);
                    }
                };
                ((VideoTrack) track).addSink(forward);
                from.forwards.add(new Object[]{track, forward});
                RtpTransceiver arrived = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new RtpSender(null), new RtpReceiver(received));
                to.transceivers.add(arrived);
                to.observer.onTrack(arrived);
            }
        }
    }

    /**
     * The config is stored but not applied; the SDK validates and applies it.
     */
    public boolean setConfiguration(RTCConfiguration config) {
        this.configuration = config;
        return state != PeerConnectionState.CLOSED;
    }

    /**
     * Does nothing here, unlike the SDK, which restarts ICE.
     */
    public void restartIce() {
    }

    /**
     * Stream ids are ignored and every transceiver is marked video, even for audio tracks, unlike
     * the SDK.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        transceivers.add(new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, sender, new RtpReceiver(null)));
        return sender;
    }

    public List<RtpTransceiver> getTransceivers() {
        return Collections.unmodifiableList(new ArrayList<>(transceivers));
    }

    public List<RtpSender> getSenders() {
        // Senders without a track are left out; the SDK lists every sender.
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getSender().track() != null) {
                senders.add(transceiver.getSender());
            }
        }
        return senders;
    }

    /** Counters of what this peer carried. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Reports one transport entry of this stub's own counters; the SDK report holds many typed
        // entries with other members.
        Loopback.post(() -> {
            long sent = 0;
            long messages = 0;
            for (DataChannel channel : channels) {
                sent += channel.bytesSent.get();
                messages += channel.messagesSent.get();
            }
            long now = System.nanoTime() / 1000;
            Map<String, Object> transport = new HashMap<>();
            transport.put("bytesReceived", bytesReceived);
            transport.put("framesDecoded", framesReceived);
            transport.put("dataBytesSent", sent);
            transport.put("messagesSent", messages);
            transport.put("state", state.name());
            Map<String, RTCStats> stats = new HashMap<>();
            stats.put("T01", new RTCStats(now, "transport", "T01", transport));
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public void close() {
        if (state == PeerConnectionState.CLOSED) {
            return;
        }
        state = PeerConnectionState.CLOSED;
        Loopback.PEERS.remove(id);
        for (Object[] forward : forwards) {
            ((VideoTrack) forward[0]).removeSink((VideoSink) forward[1]);
        }
        for (DataChannel channel : channels) {
            channel.close();
        }
        PeerConnection peer = remoteId == null ? null : Loopback.PEERS.get(remoteId);
        Loopback.post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            if (peer != null && peer.state == PeerConnectionState.CONNECTED) {
                peer.changeState(PeerConnectionState.DISCONNECTED, IceConnectionState.DISCONNECTED);
            }
        });
    }

    /**
     * Only closes; the SDK also frees the native connection.
     */
    public void dispose() {
        close();
    }
}
