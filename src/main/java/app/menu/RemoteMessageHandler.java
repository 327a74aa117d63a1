package app.menu;

import android.view.GestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.call.FrameBufferDrawer;
import app.call.GenericMotionHandler;
import app.call.GestureHandler;
import app.call.HostMessageHandler;
import app.call.LayoutChangeListener;
import app.call.PeerSession;
import app.call.RemoteEventHandler;
import app.call.RemoteVideoView;
import app.call.RendererListener;
import app.call.SignalingSession;
import app.call.TouchHandler;
import app.model.ConnectionProfile;
import app.update.verify.UpdateHelper;
import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;
import com.cyvevel.rdpwatch.androidremote.RemoteHostService;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Ref;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.ObserverAdapter;

import kotlin.Unit;

/**
 * Bound-call wrapper: receiver is the target object and kind selects the call. Kinds 2 and 5 use
 * the two-argument send form. Kinds 3 and 6 forward reports.
 */
public final class RemoteMessageHandler extends FunctionReferenceImpl implements Function1, Function2 {
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl unchanged; the seventh is not used; only
     * kind is kept here.
     */
    public RemoteMessageHandler(final int n, final Object o, final Class clazz, final String s, final String s2, final int n2, final int n3, final int kind) {
        super(n, o, clazz, s, s2, n2);
        this.kind = kind;
    }

    @Override
    public Object invoke(final Object o) {
        try {
            switch (this.kind) {
                // Kind 4 handles a signaling state message on the host side (RemoteHostService).
                case 4: {
                    final Object a = this.receiver;
                    final JSONObject o2 = (JSONObject)o;
                    {
                        Intrinsics.checkNotNullParameter(o2, "p0");
                        final RemoteHostService videoProbeRemoteService2 = (RemoteHostService)a;
                        final JSONObject video2 = o2;
                        // Messages that arrive after the service stopped are ignored.
                        if (!videoProbeRemoteService2.stopped) {
                            // The current pairing code is kept when the message carries none.
                            videoProbeRemoteService2.pairingCode = video2.optString("code", videoProbeRemoteService2.pairingCode);
                            final boolean equal = Intrinsics.areEqual(video2.optString("state"), "connected");
                            // optLong yields 0 when generation is absent. That still differs from
                            // -1, so such a connected message starts a peer.
                            final long optLong = video2.optLong("generation");
                            final SignalingSession videoSignalingClient = videoProbeRemoteService2.session;
                            if (videoSignalingClient != null) {
                                final SignalingSession session = videoSignalingClient;
                                // Any state other than connected tears down the peer and resets
                                // startedAt to -1. This guarantees the next connected message
                                // builds a fresh peer.
                                if (!equal) {
                                    videoProbeRemoteService2.sharingActive = false;
                                    if (session.channel != null) {
                                        session.channel.close();
                                    }
                                    session.channel = null;
                                    videoProbeRemoteService2.startedAt = -1L;
                                    videoProbeRemoteService2.setStatus("已激活 · 等待同账号控制端连接");
                                }
                                else if (videoProbeRemoteService2.startedAt != optLong) {
                                    // A new controller generation: drop the old peer and start streaming again
                                    if (session.channel != null) {
                                        session.channel.close();
                                    }
                                    session.channel = null;
                                    videoProbeRemoteService2.startedAt = optLong;
                                    // getJSONArray throws JSONException when ice_servers is
                                    // missing. invoke rethrows it unwrapped.
                                    final JSONArray iceServers = video2.getJSONArray("ice_servers");
                                    Intrinsics.checkNotNullExpressionValue(iceServers, "getJSONArray(...)");
                                    // Kind 5 forwards outgoing signaling to session.send. The kind
                                    // 6 wrapper below forwards reports to session.report.
                                    final RemoteMessageHandler functionBridge = new RemoteMessageHandler(2, session, SignalingSession.class, "send", "send(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 5);
                                    // The second argument is true on this host side and false on
                                    // the controller side.
                                    final PeerSession video3 = new PeerSession(videoProbeRemoteService2, true, iceServers, functionBridge, new HostMessageHandler(videoProbeRemoteService2, 1), new ObserverAdapter(3), new RemoteMessageHandler(1, session, SignalingSession.class, "report", "report(Lorg/json/JSONObject;)V", 0, 0, 6), videoProbeRemoteService2.screenSharer);
                                    session.channel = video3;
                                    videoProbeRemoteService2.sharingActive = true;
                                    videoProbeRemoteService2.setStatus("控制端已上线 · 正在传输画面");
                                    // Without a screen sharer, the peer exists but no track is
                                    // added and no offer is made.
                                    if (videoProbeRemoteService2.screenSharer != null) {
                                        videoProbeRemoteService2.screenSharer.highQuality = true;
                                        // highQuality is always set, but the output format is
                                        // reapplied only while capture is not paused.
                                        if (!videoProbeRemoteService2.screenSharer.paused) {
                                            videoProbeRemoteService2.screenSharer.applyOutputFormat();
                                        }
                                        // The track and codec preferences must be in place before
                                        // createOffer so the offer carries them.
                                        video3.peerConnection.addTrack(videoProbeRemoteService2.screenSharer.videoTrack, UpdateHelper.listOfOne("LINK"));
                                        video3.setVideoCodecPreferences();
                                        video3.applyMaxBitrate(2500000);
                                        video3.createOffer();
                                    }
                                }
                            }
                        }
                        return Unit.INSTANCE;
                    }
                }
                // Kind 3 forwards a report to the SignalingSession.
                case 3: {
                    final Object b = this.receiver;
                    final JSONObject o3 = (JSONObject)o;
                    {
                        Intrinsics.checkNotNullParameter(o3, "p0");
                        ((SignalingSession)b).report(o3);
                        return Unit.INSTANCE;
                    }
                }
                // Kind 1 handles a signaling state message on the controller side
                // (AndroidRemoteActivity).
                case 1: {
                    final Object b3 = this.receiver;
                    final JSONObject o5 = (JSONObject)o;
                    {
                        Intrinsics.checkNotNullParameter(o5, "p0");
                        final AndroidRemoteActivity androidRemoteController2 = (AndroidRemoteActivity)b3;
                        final JSONObject video6 = o5;
                        // Messages that arrive after the session is gone are ignored.
                        if (androidRemoteController2.session == null) {
                            return Unit.INSTANCE;
                        }
                        if (!Intrinsics.areEqual(video6.optString("state"), "connected")) {
                            if (androidRemoteController2.statusText != null) {
                                androidRemoteController2.statusText.setText("等待被控端上线");
                            }
                            // The phone left: its peer and renderer go, so the next connected
                            // message builds a fresh peer for the phone's new one.
                            if (androidRemoteController2.session.channel != null) {
                                androidRemoteController2.session.channel.close();
                                androidRemoteController2.session.channel = null;
                            }
                            if (androidRemoteController2.frameSink != null) {
                                androidRemoteController2.frameSink.renderer.release();
                                androidRemoteController2.frameSink = null;
                            }
                        }
                        else if (androidRemoteController2.session.channel == null) {
                            final JSONArray iceServers2 = video6.getJSONArray("ice_servers");
                            Intrinsics.checkNotNullExpressionValue(iceServers2, "getJSONArray(...)");
                            final RemoteMessageHandler remoteMessageHandler = new RemoteMessageHandler(2, androidRemoteController2.session, SignalingSession.class, "send", "send(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 2);
                            final RemoteEventHandler eventHandler = new RemoteEventHandler(androidRemoteController2, 1);
                            final RemoteEventHandler eventHandler2 = new RemoteEventHandler(androidRemoteController2, 2);
                            final int n = 3;
                            final RemoteMessageHandler remoteMessageHandler2 = new RemoteMessageHandler(1, androidRemoteController2.session, SignalingSession.class, "report", "report(Lorg/json/JSONObject;)V", 0, 0, n);
                            // The last argument is null because the controller shares no screen of
                            // its own.
                            final PeerSession channel = new PeerSession(androidRemoteController2, false, iceServers2, remoteMessageHandler, eventHandler, eventHandler2, remoteMessageHandler2, null);
                            androidRemoteController2.session.channel = channel;
                            ViewBuilder.hideSystemBars(androidRemoteController2);
                            // 128 is FLAG_KEEP_SCREEN_ON, which keeps the display awake while
                            // viewing.
                            androidRemoteController2.getWindow().addFlags(128);
                            // Starts at 1x zoom with no pan. needsViewportUpdate marks the
                            // viewport for recomputation.
                            androidRemoteController2.viewport.scale = 1.0f;
                            androidRemoteController2.viewport.panX = 0.0f;
                            androidRemoteController2.viewport.panY = 0.0f;
                            androidRemoteController2.needsViewportUpdate = true;
                            final FrameLayout videoContainer = new FrameLayout(androidRemoteController2);
                            // -16777216 is 0xFF000000, opaque black.
                            videoContainer.setBackgroundColor(-16777216);
                            videoContainer.setClipChildren(true);
                            androidRemoteController2.videoContainer = videoContainer;
                            final RemoteVideoView frameSink = new RemoteVideoView(androidRemoteController2);
                            final EglBase.Context eglBaseContext = channel.eglBase.getEglBaseContext();
                            Intrinsics.checkNotNullExpressionValue(eglBaseContext, "getEglBaseContext(...)");
                            frameSink.frameListener = new RendererListener(androidRemoteController2);
                            // The renderer uses the peer's EGL context so it can draw frames
                            // produced in that context.
                            frameSink.renderer.init(eglBaseContext, null, EglBase.CONFIG_PLAIN, new FrameBufferDrawer(frameSink));
                            frameSink.renderer.setLayoutAspectRatio(0.0f);
                            // The renderer is registered as the surface holder callback so it
                            // follows surface creation and destruction.
                            frameSink.getHolder().addCallback(frameSink.renderer);
                            androidRemoteController2.frameSink = frameSink;
                            // 8388659 is Gravity.TOP | Gravity.START, anchoring the video at the
                            // top-left for zoom and pan.
                            videoContainer.addView(frameSink, new FrameLayout.LayoutParams(-1, -1, 8388659));
                            // Transparent overlay that receives touch and pointer input for the remote screen
                            final View interactionSurface = new View(androidRemoteController2);
                            // Added after the video view so it sits on top and receives input
                            // first.
                            videoContainer.addView(interactionSurface, new FrameLayout.LayoutParams(-1, -1));
                            videoContainer.addOnLayoutChangeListener(new LayoutChangeListener(androidRemoteController2));
                            final AndroidRemoteActivity androidRemoteController3 = androidRemoteController2;
                            final TextView statusText = androidRemoteController3.statusText = ViewBuilder.createText(androidRemoteController3, "正在建立加密画面连接…", 11.0f, ViewBuilder.colorAccent, true);
                            // 48 is Gravity.TOP. The status strip is 42dp tall with 42dp side
                            // margins and a 12dp top margin.
                            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, ViewBuilder.dp(androidRemoteController3, 42), 48);
                            final FrameLayout.LayoutParams layoutParams2 = layoutParams;
                            final FrameLayout.LayoutParams layoutParams3 = layoutParams;
                            final int n2 = ViewBuilder.dp(androidRemoteController3, 42);
                            layoutParams3.leftMargin = n2;
                            layoutParams2.rightMargin = n2;
                            layoutParams.topMargin = ViewBuilder.dp(androidRemoteController3, 12);
                            videoContainer.addView(statusText, layoutParams);
                            final AndroidRemoteActivity androidRemoteController4 = androidRemoteController2;
                            final AndroidRemoteActivity androidRemoteController5 = androidRemoteController2;
                            final RemoteEventHandler eventHandler3 = new RemoteEventHandler(androidRemoteController2, 3);
                            final int n3 = 0;
                            // MenuActionTask kinds 13 and 14 bind actions() and togglePan(). The
                            // button starts at the last stored touch position.
                            UpdateHelper.addFloatingMenuButton(videoContainer, new MenuActionTask(n3, androidRemoteController4, AndroidRemoteActivity.class, "actions", "actions()V", 0, 0, 13), new MenuActionTask(n3, androidRemoteController5, AndroidRemoteActivity.class, "togglePan", "togglePan()V", 0, 0, 14), androidRemoteController2.lastTouchX, androidRemoteController2.lastTouchY, eventHandler3);
                            // Mutable state shared between the touch and gesture handlers
                            final Ref.ObjectRef lastPointer = new Ref.ObjectRef();
                            final Ref.FloatRef downX = new Ref.FloatRef();
                            final Ref.FloatRef downY = new Ref.FloatRef();
                            final Ref.LongRef downTime = new Ref.LongRef();
                            final Ref.BooleanRef dragging = new Ref.BooleanRef();
                            final Ref.BooleanRef scaling = new Ref.BooleanRef();
                            final Ref.BooleanRef longPressed = new Ref.BooleanRef();
                            final Ref.BooleanRef doubleTapped = new Ref.BooleanRef();
                            final Ref.FloatRef startScale = new Ref.FloatRef();
                            final Ref.FloatRef startPanX = new Ref.FloatRef();
                            final Ref.FloatRef startPanY = new Ref.FloatRef();
                            // Touch slop is the movement threshold that tells a tap from a drag.
                            final int scaledTouchSlop = ViewConfiguration.get(androidRemoteController2).getScaledTouchSlop();
                            final GestureHandler gestureHandler = new GestureHandler(doubleTapped, androidRemoteController2, dragging, scaling, longPressed);
                            final GestureDetector gestureDetector = new GestureDetector(androidRemoteController2, gestureHandler);
                            interactionSurface.setOnTouchListener(new TouchHandler(lastPointer, androidRemoteController2, downX, downY, downTime, dragging, scaling, longPressed, doubleTapped, gestureDetector, startScale, startPanX, startPanY, scaledTouchSlop, channel));
                            // Generic motion events, such as mouse and scroll input, go straight
                            // to the peer channel.
                            interactionSurface.setOnGenericMotionListener(new GenericMotionHandler(channel));
                            interactionSurface.setFocusableInTouchMode(true);
                            // Focus lets the surface receive key and generic motion events.
                            interactionSurface.requestFocus();
                            // Set last, once the whole tree is built, replacing the previous
                            // screen.
                            androidRemoteController2.setContentView(videoContainer);
                        }
                        return Unit.INSTANCE;
                    }
                }
                // Kind 0 opens a remote window for the given profile on RdpActivity.
                case 0: {
                    final Object b4 = this.receiver;
                    final ConnectionProfile argument = (ConnectionProfile)o;
                    {
                        Intrinsics.checkNotNullParameter(argument, "p0");
                        final RdpActivity videoProbeActivity = (RdpActivity)b4;
                        videoProbeActivity.openRemoteWindow(argument);
                        return Unit.INSTANCE;
                    }
                }
                // Any other kind forwards the message as a report to the SignalingSession.
                default: {
                    final Object b2 = this.receiver;
                    final JSONObject o4 = (JSONObject)o;
                    {
                        Intrinsics.checkNotNullParameter(o4, "p0");
                        ((SignalingSession)b2).report(o4);
                        return Unit.INSTANCE;
                    }
                }
            }
        } catch (final Throwable thrown) {
            // Checked exceptions such as JSONException propagate as is, without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        // Both kinds make the same call; kind only records which binding created the wrapper.
        switch (this.kind) {
            case 2: {
                final String first = (String)o;
                final JSONObject second = (JSONObject)o2;
                ((SignalingSession)this.receiver).send(first, second);
                return Unit.INSTANCE;
            }
            default: {
                final String first2 = (String)o;
                final JSONObject second2 = (JSONObject)o2;
                ((SignalingSession)this.receiver).send(first2, second2);
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows checked exceptions (e.g. from JSON parsing) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. The return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
