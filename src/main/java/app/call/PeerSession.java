/*
 * Runs one WebRTC video session between a caller and a callee and reports back through the
 * callbacks supplied to the constructor. The constructor builds or borrows a PeerConnectionFactory
 * and EglBase from a ScreenStreamer holder and opens the PeerConnection from a JSON list of ICE
 * servers. Local ICE candidates and offers go out through the signaler, and a single "control"
 * data channel carries small JSON messages such as quality requests. On the callee side,
 * updateResolution picks a maximum edge and sends it over that channel, while applyMaxBitrate caps
 * outgoing video. close tears everything down once, guarded by the closed flag, and releases only
 * the resources this session created itself.
 */
package app.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

import actions.SessionAction;
import app.ui.PollingTask;
import secure.store.SecureKeyStore;

// 发送端和接收端共用一套连接流程，只在视频方向和质量控制上分成两支。
public final class PeerSession implements PeerConnection.Observer {
    /**
     * Label of the single data channel bindControlChannel accepts; a channel with any other label
     * is closed.
     */
    private static final String CONTROL = "control";
    /**
     * Largest JSON message sendJson will send, in UTF-8 bytes; a longer one is dropped rather than
     * split.
     */
    private static final int CHUNK = 8 * 1024;
    /**
     * sendJson refuses to queue more while the channel already buffers this many bytes or more.
     */
    private static final long BUFFER_LIMIT = 64 * 1024L;
    private static final int LOW_MAX_EDGE = 1280;
    private static final int HIGH_MAX_EDGE = 1920;
    /**
     * Threshold for the value passed to updateResolution: above it the target edge becomes
     * HIGH_MAX_EDGE, otherwise LOW_MAX_EDGE.
     */
    private static final float OPEN_ASPECT = 1.15f;

    public final boolean isCaller;
    public final Function2<String, JSONObject, Unit> signaler;
    public final Function1<String, Unit> status;
    public final Function1<VideoTrack, Unit> track;
    public final Function1<String, Unit> error;
    public final ScreenStreamer sharedHolder;
    public final EglBase eglBase;
    public final PeerConnectionFactory factory;
    public final PeerConnection peerConnection;
    public final PeerConnection.RTCConfiguration config;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final int videoSenderCount;
    public final int videoReceiverCount;
    /**
     * Shared with other threads: targetEdge and requestedEdge are written inside synchronized
     * blocks on this object.
     */
    public final AppPolicy resolution;
    public final ArrayList<IceCandidate> pendingItems = new ArrayList();
    public final SessionAction sessionAction;

    /**
     * Set only by bindControlChannel and cleared by close; sendJson reads it once into a local so
     * a concurrent close cannot null it mid-check.
     */
    public DataChannel controlChannel;
    public boolean connected;
    public long startTimeMs = SystemClock.elapsedRealtime();
    public long lastStatsTime;
    public long lastCheckTime;
    public long lastReconnectTime;

    public PeerSession(Context context, boolean isCaller, JSONArray iceServers, Function2<String, JSONObject, Unit> signaler, Function1<String, Unit> status, Function1<VideoTrack, Unit> track, Function1<String, Unit> error, ScreenStreamer sharedHolder) throws JSONException {
        this.isCaller = isCaller;
        this.signaler = signaler;
        this.status = status;
        this.track = track;
        this.error = error;
        this.sharedHolder = sharedHolder;
        // Reuses the holder's EglBase when it has one, so releaseOwnFactory can tell borrowed
        // resources from owned ones by reference.
        this.eglBase = sharedHolder != null && sharedHolder.eglBase != null ? sharedHolder.eglBase : EglBase.create();
        this.videoSenderCount = 1;
        this.videoReceiverCount = 1;
        AppPolicy policy = new AppPolicy();
        // Both edges start low, so the first updateResolution call with a wide value sees a change
        // and sends a request.
        policy.targetEdge = LOW_MAX_EDGE;
        policy.requestedEdge = LOW_MAX_EDGE;
        this.resolution = policy;
        // Initialization runs on every construction; it needs only the application context.
        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        // 有共享持有者时复用它的工厂。
        PeerConnectionFactory sharedFactory = sharedHolder == null ? null : sharedHolder.peerFactory;
        PeerConnectionFactory factory;
        if (sharedFactory != null) {
            factory = sharedFactory;
        } else {
            // The encoder and decoder factories share the session's EGL context.
            DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext());
            factory = PeerConnectionFactory.builder().setVideoEncoderFactory(videoEncoderFactory).setVideoDecoderFactory(videoDecoderFactory).createPeerConnectionFactory();
        }
        this.factory = factory;

        try {
            ArrayList<PeerConnection.IceServer> iceEntries = new ArrayList<>();
            for (int index = 0; index < iceServers.length(); index++) {
                JSONObject serverJson = iceServers.getJSONObject(index);
                // getJSONArray throws when "urls" is missing or not an array, which aborts
                // construction and reaches the catch below.
                JSONArray urlsArray = serverJson.getJSONArray("urls");
                ArrayList<String> urls = new ArrayList<>();
                for (int urlIndex = 0; urlIndex < urlsArray.length(); urlIndex++) {
                    urls.add(urlsArray.getString(urlIndex));
                }
                // optString gives an empty string when username or credential is absent, so
                // servers without credentials still parse.
                PeerConnection.IceServer.Builder iceServer = PeerConnection.IceServer.builder(urls).setUsername(serverJson.optString("username")).setPassword(serverJson.optString("credential"));
                iceEntries.add(iceServer.createIceServer());
            }

            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceEntries);
            // Unified plan is what getTransceivers and setCodecPreferences in
            // setVideoCodecPreferences work on; gathering continues after the first round so new
            // candidates keep reaching onIceCandidate.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            this.config = rtcConfig;
            PeerConnection peer = factory.createPeerConnection(rtcConfig, this);
            if (peer == null) {
                throw new IllegalStateException("设备无法初始化加密视频连接");
            }
            this.peerConnection = peer;
        } catch (JSONException | RuntimeException e) {
            // A session that made its own factory or EglBase releases them before failing.
            releaseOwnFactory();
            // Because factory and eglBase are assigned before this try, releaseOwnFactory has both
            // to check when ICE parsing or connection creation fails.
            throw e;
        }
        if (this.isCaller) {
            // Only the caller opens the control channel; the callee receives it in onDataChannel.
            bindControlChannel(peerConnection.createDataChannel(CONTROL, new DataChannel.Init()));
        }
        // Posted after peerConnection exists, since the task gets this session; close removes it
        // again with removeCallbacksAndMessages.
        mainHandler.post(new PollingTask(4, this));
        this.sessionAction = new SessionAction(4, this);
    }

    public final void bindControlChannel(DataChannel channel) {
        // A null channel is ignored; a channel with a foreign label is closed rather than kept, so
        // controlChannel only ever holds the "control" channel.
        if (channel == null || !CONTROL.equals(channel.label())) {
            if (channel != null) {
                channel.close();
            }
            return;
        }
        this.controlChannel = channel;
        channel.registerObserver(new DataChannelObserver(this, channel));
    }

    public final void close() {
        // compareAndSet makes close run its body once even when called repeatedly or from several
        // threads.
        if (closed.compareAndSet(false, true)) {
            // Drops every pending callback posted to mainHandler, including the PollingTask,
            // before the connection goes away.
            mainHandler.removeCallbacksAndMessages((Object)null);
            if (controlChannel != null) {
                // The observer is removed before close and dispose so no message callback arrives
                // on a disposed channel.
                controlChannel.unregisterObserver();
            }
            if (controlChannel != null) {
                controlChannel.close();
            }
            if (controlChannel != null) {
                controlChannel.dispose();
            }
            controlChannel = null;
            // The connection is closed and disposed before the factory that created it is
            // released.
            peerConnection.close();
            peerConnection.dispose();
            // 共享工厂留给下一个会话复用。
            ScreenStreamer sessionHolder = sharedHolder;
            releaseOwnFactory();
            if (sessionHolder == null) {
                return;
            }
            // Cleared whether or not the factory was shared; when the holder is not paused it then
            // reapplies its output format.
            sessionHolder.highQuality = false;
            if (!sessionHolder.paused) {
                sessionHolder.applyOutputFormat();
            }
        }
    }

    /**
     * A shared factory and EglBase belong to the holder and are not disposed here. Only a session
     * that created its own releases them, also beside a holder that lacked one.
     */
    private void releaseOwnFactory() {
        // Compares by reference: a holder without its own factory does not stop this session from
        // disposing the one it built.
        if (sharedHolder == null || factory != sharedHolder.peerFactory) {
            factory.dispose();
        }
        if (sharedHolder == null || eglBase != sharedHolder.eglBase) {
            eglBase.release();
        }
    }

    public final void createOffer() {
        PeerSessionCallback callback = new PeerSessionCallback(this, 0);
        SecureKeyStore observer = new SecureKeyStore(this, callback, 4);
        MediaConstraints constraints = new MediaConstraints();
        // Audio is not requested, so the offer only negotiates video and the data channel.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        peerConnection.createOffer(observer, constraints);
    }

    public final void setVideoCodecPreferences() {
        MediaStreamTrack.MediaType videoType = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        // The caller sends video, so it ranks sender codecs; the callee ranks receiver codecs.
        List<RtpCapabilities.CodecCapability> codecs = isCaller ? factory.getRtpSenderCapabilities(videoType).codecs : factory.getRtpReceiverCapabilities(videoType).codecs;
        if (codecs.isEmpty()) {
            return;
        }

        boolean h264Available = false;
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if ("H264".equalsIgnoreCase(codec.name)) {
                h264Available = true;
                break;
            }
        }
        // Without H264 the default codec order is left as it is; an empty capability list is
        // handled the same way above.
        if (!h264Available) {
            return;
        }

        List<RtpCapabilities.CodecCapability> sortedCodecs = new ArrayList<>(codecs);
        // The sorted copy is given to every video transceiver present at call time; transceivers
        // added later keep their defaults.
        sortedCodecs.sort(new H264FirstComparator());

        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            if (transceiver.getMediaType() == videoType) {
                transceiver.setCodecPreferences(sortedCodecs);
            }
        }
    }

    public final boolean sendJson(JSONObject payload) {
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        DataChannel channel = controlChannel;
        // Returns false instead of throwing on each failure: no channel, payload over 8192 bytes,
        // channel not OPEN, 65536 or more bytes buffered, or send refused. A 9000-byte payload is
        // therefore never sent.
        return channel != null
                && bytes.length <= CHUNK
                && channel.state() == DataChannel.State.OPEN
                && channel.bufferedAmount() < BUFFER_LIMIT
                && channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false));
    }

    public final boolean sendMaxEdge(int limit) {
        try {
            // Sends {"type":"quality","maxEdge":limit}; the boolean result is that of sendJson.
            return sendJson(new JSONObject().put("type", "quality").put("maxEdge", limit));
        } catch (JSONException e) {
            // put only declares JSONException here; it is rethrown unchecked instead of being
            // wrapped.
            throw sneakyThrow(e);
        }
    }

    public final void applyMaxBitrate(int limit) {
        for (RtpSender sender : peerConnection.getSenders()) {
            MediaStreamTrack sentTrack = sender.track();
            // Senders with no track give a null kind and are skipped, as are non-video senders.
            if (!"video".equals(sentTrack != null ? sentTrack.kind() : null)) {
                continue;
            }

            RtpParameters parameters = sender.getParameters();
            parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED;
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Every encoding of the sender gets the same bitrate cap and a fixed 24 fps
                // ceiling.
                encoding.maxBitrateBps = limit;
                encoding.maxFramerate = 24;
            }
            sender.setParameters(parameters);
        }
    }

    public final void updateResolution(float width) {
        // Only the callee adjusts resolution, and not after close.
        if (this.isCaller || this.closed.get()) {
            return;
        }
        AppPolicy resolution = this.resolution;
        int oldEdge = resolution.targetEdge;
        synchronized (resolution) {
            // For example, 1.5 is above 1.15 and gives 1920; 1.0 gives 1280.
            resolution.targetEdge = width > this.OPEN_ASPECT ? this.HIGH_MAX_EDGE : this.LOW_MAX_EDGE;
        }
        // A request goes out only on a change: moving from 1280 to 1920 sends maxEdge 1920, while
        // repeated wide values send nothing more.
        if (oldEdge != resolution.targetEdge) {
            int requested;
            synchronized (resolution) {
                requested = resolution.requestedEdge = resolution.targetEdge;
            }
            this.sendMaxEdge(requested);
        }
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        // After close, state changes no longer reach the status callback.
        if (closed.get()) {
            return;
        }
        String message;
        switch (peerConnectionState) {
            case CONNECTED:
                message = "已建立加密连接";
                break;
            case CONNECTING:
            // CONNECTING shares the default branch, so it and the other states are reported by
            // name.
            default:
                message = "连接状态：" + peerConnectionState;
                break;
            case DISCONNECTED:
                message = "连接中断，正在等待网络";
                break;
            case FAILED:
                message = "直连失败；请检查网络或独立中继配置";
                break;
        }
        status.invoke(message);
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        // The caller already created its own control channel, so any channel the remote side opens
        // is closed.
        if (isCaller) {
            dataChannel.close();
        } else {
            bindControlChannel(dataChannel);
        }
    }

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        if (closed.get()) {
            return;
        }
        try {
            // Each local candidate is signaled as "ice" with its mid, m-line index and SDP string
            // under the keys "mid", "line" and "candidate".
            JSONObject message = new JSONObject().put("mid", candidate.sdpMid).put("line", candidate.sdpMLineIndex).put("candidate", candidate.sdp);
            signaler.invoke("ice", message);

        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArray) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onTrack(RtpTransceiver transceiver) {
        MediaStreamTrack mediaTrack = transceiver.getReceiver().track();
        // Only video tracks reach the track callback; audio or other tracks are ignored.
        VideoTrack videoTrack = mediaTrack instanceof VideoTrack ? (VideoTrack) mediaTrack : null;
        if (videoTrack != null) {
            track.invoke(videoTrack);
        }
    }

    // 不包装地重新抛出受检异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so callers need no throws clause;
        // the erased cast lets the original checked exception propagate unchanged.
        throw (T) thrown;
    }
}
