/*
 * Wraps a bound Kotlin function reference whose behaviour is picked by kind, with the bound object
 * kept as receiver by FunctionReferenceImpl. As a one-argument function, kind 4 handles state
 * messages on the host service and kind 1 handles them on the viewing activity. Kind 0 opens a
 * remote window for a profile, and kind 3 and every other remaining kind forward a report to
 * SignalingSession.report. As a two-argument function, every kind forwards a type and payload to
 * SignalingSession.send. The host and viewer branches each build a PeerSession whose send and
 * report callbacks are new instances of this class: kinds 5 and 6 on the host, 2 and 3 on the
 * viewer.
 */
package app.menu;

import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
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

public final class RemoteMessageHandler extends FunctionReferenceImpl implements Function1, Function2 {
    /**
     * Picks the branch in both invoke overloads. The receiver must have the type that branch casts
     * to, or a ClassCastException follows.
     */
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl unchanged; the seventh is not used; only
     * kind is kept here.
     */
    public RemoteMessageHandler(final int arity, final Object receiver, final Class owner, final String name, final String signature, final int flags, final int unused, final int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public Object invoke(final Object argument) {
        // JSONArray lookups below throw the checked JSONException, which invoke cannot declare.
        // The catch hands every throwable to sneakyThrow, which rethrows it unchanged.
        try {
            switch (this.kind) {
                case 4: {
                    final JSONObject message = (JSONObject)argument;
                    Intrinsics.checkNotNullParameter(message, "p0");
                    final RemoteHostService service = (RemoteHostService)this.receiver;
                    // A stopped service ignores all further state messages.
                    if (!service.stopped) {
                        // optString with a fallback keeps the current pairing code when the
                        // message has no "code".
                        service.pairingCode = message.optString("code", service.pairingCode);
                        // optString returns an empty string for a missing key, so a message
                        // without "state" is treated as disconnected.
                        final boolean connected = Intrinsics.areEqual(message.optString("state"), "connected");
                        // A missing generation reads as 0.
                        final long generation = message.optLong("generation");
                        final SignalingSession session = service.session;
                        if (session != null) {
                            // On disconnect, the peer is closed and startedAt is set to -1. The
                            // next connected message therefore builds a new peer unless its
                            // generation is also -1.
                            if (!connected) {
                                service.sharingActive = false;
                                if (session.channel != null) {
                                    session.channel.close();
                                }
                                session.channel = null;
                                service.startedAt = -1L;
                                service.setStatus("已激活 · 等待同账号控制端连接");
                            }
                            else if (service.startedAt != generation) {
                                // A new controller generation: drop the old peer and start streaming again
                                if (session.channel != null) {
                                    session.channel.close();
                                }
                                session.channel = null;
                                service.startedAt = generation;
                                // This throws JSONException when "ice_servers" is missing or not
                                // an array. By that point the old channel is already closed and
                                // startedAt already holds the new generation.
                                final JSONArray iceServers = message.getJSONArray("ice_servers");
                                Intrinsics.checkNotNullExpressionValue(iceServers, "getJSONArray(...)");
                                // This instance's two-argument invoke forwards signaling messages
                                // to session.send.
                                final RemoteMessageHandler functionBridge = new RemoteMessageHandler(2, session, SignalingSession.class, "send", "send(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 5);
                                // The second argument is true here and false in the viewer branch.
                                // The report callback is kind 6, which lands in the default branch
                                // and calls session.report.
                                final PeerSession peer = new PeerSession(service, true, iceServers, functionBridge, new HostMessageHandler(service, 1), new ObserverAdapter(3), new RemoteMessageHandler(1, session, SignalingSession.class, "report", "report(Lorg/json/JSONObject;)V", 0, 0, 6), service.screenSharer);
                                session.channel = peer;
                                service.sharingActive = true;
                                service.setStatus("控制端已上线 · 正在传输画面");
                                // Without a screen sharer, the peer is still stored and the status
                                // still changes, but no track is added and no offer is made.
                                if (service.screenSharer != null) {
                                    service.screenSharer.highQuality = true;
                                    // The output format is applied only while sharing is not
                                    // paused.
                                    if (!service.screenSharer.paused) {
                                        service.screenSharer.applyOutputFormat();
                                    }
                                    // The screen video track is attached under the single stream
                                    // id "LINK".
                                    peer.peerConnection.addTrack(service.screenSharer.videoTrack, UpdateHelper.listOfOne("LINK"));
                                    peer.setVideoCodecPreferences();
                                    peer.applyMaxBitrate(2500000);
                                    // The offer is created last, after the track, codec
                                    // preferences and bitrate are set.
                                    peer.createOffer();
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                // Used as the viewer's report callback.
                case 3: {
                    final JSONObject report = (JSONObject)argument;
                    Intrinsics.checkNotNullParameter(report, "p0");
                    ((SignalingSession)this.receiver).report(report);
                    return Unit.INSTANCE;
                }
                case 1: {
                    final JSONObject message = (JSONObject)argument;
                    Intrinsics.checkNotNullParameter(message, "p0");
                    final AndroidRemoteActivity activity = (AndroidRemoteActivity)this.receiver;
                    // Without a signaling session, the viewer ignores state messages.
                    if (activity.session == null) {
                        return Unit.INSTANCE;
                    }
                    if (!Intrinsics.areEqual(message.optString("state"), "connected")) {
                        if (activity.statusText != null) {
                            activity.statusText.setText("等待被控端上线");
                        }
                        // The phone left: its peer and renderer go, so the next connected
                        // message builds a fresh peer for the phone's new one.
                        if (activity.session.channel != null) {
                            activity.session.channel.close();
                            activity.session.channel = null;
                        }
                        if (activity.frameSink != null) {
                            activity.frameSink.renderer.release();
                            activity.frameSink = null;
                        }
                    }
                    else if (activity.session.channel == null) {
                        final JSONArray iceServers = message.getJSONArray("ice_servers");
                        Intrinsics.checkNotNullExpressionValue(iceServers, "getJSONArray(...)");
                        // The send callback is kind 2 and the report callback is kind 3; both
                        // forward to activity.session.
                        final RemoteMessageHandler remoteMessageHandler = new RemoteMessageHandler(2, activity.session, SignalingSession.class, "send", "send(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 2);
                        final RemoteEventHandler eventHandler = new RemoteEventHandler(activity, 1);
                        final RemoteEventHandler eventHandler2 = new RemoteEventHandler(activity, 2);
                        final RemoteMessageHandler remoteMessageHandler2 = new RemoteMessageHandler(1, activity.session, SignalingSession.class, "report", "report(Lorg/json/JSONObject;)V", 0, 0, 3);
                        // The last argument is null where the host passes its screen sharer.
                        final PeerSession channel = new PeerSession(activity, false, iceServers, remoteMessageHandler, eventHandler, eventHandler2, remoteMessageHandler2, null);
                        activity.session.channel = channel;
                        ViewBuilder.hideSystemBars(activity);
                        // FLAG_KEEP_SCREEN_ON keeps the display awake while
                        // viewing.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // The view resets to 1x zoom with no pan, and the flag asks for the
                        // viewport to be recomputed.
                        activity.viewport.scale = 1.0f;
                        activity.viewport.panX = 0.0f;
                        activity.viewport.panY = 0.0f;
                        activity.needsViewportUpdate = true;
                        final FrameLayout videoContainer = new FrameLayout(activity);
                        videoContainer.setBackgroundColor(Color.BLACK);
                        // Clipping keeps the zoomed or panned video inside the container's bounds.
                        videoContainer.setClipChildren(true);
                        activity.videoContainer = videoContainer;
                        final RemoteVideoView frameSink = new RemoteVideoView(activity);
                        // The renderer is initialised with the peer's EGL context.
                        final EglBase.Context eglBaseContext = channel.eglBase.getEglBaseContext();
                        Intrinsics.checkNotNullExpressionValue(eglBaseContext, "getEglBaseContext(...)");
                        frameSink.frameListener = new RendererListener(activity);
                        frameSink.renderer.init(eglBaseContext, null, EglBase.CONFIG_PLAIN, new FrameBufferDrawer(frameSink));
                        frameSink.renderer.setLayoutAspectRatio(0.0f);
                        // Registering the renderer as the holder's callback lets it follow surface
                        // creation and destruction.
                        frameSink.getHolder().addCallback(frameSink.renderer);
                        activity.frameSink = frameSink;
                        // Anchored at the top-left for zoom and pan.
                        videoContainer.addView(frameSink, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
                        // Transparent overlay that receives touch and pointer input for the remote screen
                        final View interactionSurface = new View(activity);
                        // The overlay is added after the video, so it sits on top and receives
                        // touches first.
                        videoContainer.addView(interactionSurface, new FrameLayout.LayoutParams(-1, -1));
                        videoContainer.addOnLayoutChangeListener(new LayoutChangeListener(activity));
                        // The text is also stored in activity.statusText, so the disconnect branch
                        // can later change it.
                        final TextView statusText = activity.statusText = ViewBuilder.createText(activity, "正在建立加密画面连接…", 11.0f, ViewBuilder.colorAccent, true);
                        // The status strip is 42dp tall with 42dp side margins and a 12dp top
                        // margin.
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, ViewBuilder.dp(activity, 42), Gravity.TOP);

                        final int sideMargin = ViewBuilder.dp(activity, 42);
                        layoutParams.leftMargin = sideMargin;
                        layoutParams.rightMargin = sideMargin;
                        layoutParams.topMargin = ViewBuilder.dp(activity, 12);
                        videoContainer.addView(statusText, layoutParams);
                        final RemoteEventHandler eventHandler3 = new RemoteEventHandler(activity, 3);
                        // The floating menu button opens the actions menu or toggles pan mode, and
                        // starts at the activity's last touch position.
                        UpdateHelper.addFloatingMenuButton(videoContainer, new MenuActionTask(0, activity, AndroidRemoteActivity.class, "actions", "actions()V", 0, 0, 13), new MenuActionTask(0, activity, AndroidRemoteActivity.class, "togglePan", "togglePan()V", 0, 0, 14), activity.lastTouchX, activity.lastTouchY, eventHandler3);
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
                        // The system touch slop, in pixels, is handed to the touch handler.
                        final int scaledTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
                        final GestureHandler gestureHandler = new GestureHandler(doubleTapped, activity, dragging, scaling, longPressed);
                        // The detector is passed into TouchHandler rather than attached to the
                        // view.
                        final GestureDetector gestureDetector = new GestureDetector(activity, gestureHandler);
                        interactionSurface.setOnTouchListener(new TouchHandler(lastPointer, activity, downX, downY, downTime, dragging, scaling, longPressed, doubleTapped, gestureDetector, startScale, startPanX, startPanY, scaledTouchSlop, channel));
                        // Mouse and other generic motion events go straight to the peer channel.
                        interactionSurface.setOnGenericMotionListener(new GenericMotionHandler(channel));
                        // Being focusable in touch mode lets the overlay take focus even while the
                        // user is touching the screen.
                        interactionSurface.setFocusableInTouchMode(true);
                        interactionSurface.requestFocus();
                        // The whole activity content is replaced by the video container.
                        activity.setContentView(videoContainer);
                    }
                    return Unit.INSTANCE;
                }
                // Opens a remote window on the RDP activity for the given connection profile.
                case 0: {
                    final ConnectionProfile profile = (ConnectionProfile)argument;
                    Intrinsics.checkNotNullParameter(profile, "p0");
                    ((RdpActivity)this.receiver).openRemoteWindow(profile);
                    return Unit.INSTANCE;
                }
                // Every kind not listed above, including 6, forwards a report to the bound
                // session.
                default: {
                    final JSONObject report = (JSONObject)argument;
                    Intrinsics.checkNotNullParameter(report, "p0");
                    ((SignalingSession)this.receiver).report(report);
                    return Unit.INSTANCE;
                }
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(final Object type, final Object payload) {
        // Both branches do the same thing: send a message of the given type with the JSON payload
        // through the bound session.
        switch (this.kind) {
            case 2: {
                ((SignalingSession)this.receiver).send((String)type, (JSONObject)payload);
                return Unit.INSTANCE;
            }
            default: {
                ((SignalingSession)this.receiver).send((String)type, (JSONObject)payload);
                return Unit.INSTANCE;
            }
        }
    }


    // Rethrows checked exceptions (e.g. from JSON parsing) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves unchanged and
        // unwrapped.
        throw (T) thrown;
    }
}
