/*
 * Builds the whole capture pipeline in the constructor, in this order: an EGL context, an
 * initialized PeerConnectionFactory with encoders and decoders bound to that context, a texture
 * helper, a screen capturer on the projection result, and a video source plus a track named
 * screen. Capture starts at 24 fps at the size computeSize gives. The viewer's requested edge only
 * matters in high-quality mode. While paused, a resize is only stored until applyOutputFormat
 * runs. dispose releases the parts with the EGL context last.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The sharing side's screen capture: one factory and EGL context for every peer of the sharing
 * session, and a video track whose long edge follows the viewer's quality request.
 */
public final class ScreenStreamer {
    private static final int FPS = 24;

    public final Context context;
    public final EglBase eglBase;
    public final PeerConnectionFactory peerFactory;
    public final ScreenCapturerAndroid capturer;
    public final SurfaceTextureHelper textureHelper;
    public final VideoSource videoSource;
    public final VideoTrack videoTrack;
    /**
     * These fields are volatile, so a value written on one thread is seen by another thread that
     * reads it later.
     */
    public volatile boolean highQuality;
    public volatile boolean paused;
    public volatile int requestedEdge = 1280;
    public volatile int captureWidth;
    public volatile int captureHeight;

    public ScreenStreamer(Context context, Intent projectionData, ViewToggleTask stopper) {
        this.context = context;
        this.eglBase = EglBase.create();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).createInitializationOptions());
        this.peerFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        this.textureHelper = SurfaceTextureHelper.create("ScreenCapture", this.eglBase.getEglBaseContext());
        this.capturer = new ScreenCapturerAndroid(projectionData, new ProjectionCallback(this, stopper));
        this.videoSource = this.peerFactory.createVideoSource(true);
        // The capturer is bound to the texture helper and the source's observer before capture
        // starts. startCapture needs this initialization first.
        this.capturer.initialize(this.textureHelper, context, this.videoSource.getCapturerObserver());
        // highQuality is still false here, so the first capture is always limited to a 1280-pixel
        // long edge.
        computeSize();
        this.capturer.startCapture(this.captureWidth, this.captureHeight, FPS);
        this.videoTrack = this.peerFactory.createVideoTrack("screen", this.videoSource);
    }

    /** The screen scaled so its long edge is at most the limit, with even sides. */
    private void computeSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.context.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        int longEdge = Math.max(metrics.widthPixels, metrics.heightPixels);
        int limit = this.highQuality ? this.requestedEdge : 1280;
        // Scaling only shrinks the screen. A 2400x1080 screen with limit 1280 gives a scale of
        // 0.5333 and so 1280x576, while a 1000-pixel long edge keeps a scale of 1.
        float scale = longEdge > limit ? (float) limit / longEdge : 1.0F;
        // & ~1 clears the low bit and rounds odd sides down to even, so 721 becomes 720. The floor
        // of 2 keeps a tiny result from reaching 0.
        this.captureWidth = Math.max(2, Math.round(metrics.widthPixels * scale) & ~1);
        this.captureHeight = Math.max(2, Math.round(metrics.heightPixels * scale) & ~1);
    }

    /** A viewer asked for 1280 or 1920 pixels on the long edge. */
    public void setRequestedEdge(int edge) {
        // Any value of 1920 or more becomes 1920, and anything else becomes 1280, so 1600 gives
        // 1280.
        this.requestedEdge = edge >= 1920 ? 1920 : 1280;
        // While paused, only the value is stored, and the next applyOutputFormat call picks it up.
        if (!this.paused) {
            applyOutputFormat();
        }
    }

    public void applyOutputFormat() {
        computeSize();
        // Both the capturer's format and the source's output adaptation are changed, so frames
        // leave the source at the new size.
        this.capturer.changeCaptureFormat(this.captureWidth, this.captureHeight, FPS);
        this.videoSource.adaptOutputFormat(this.captureWidth, this.captureHeight, FPS);
    }

    public void dispose() {
        // paused is set first, so a later setRequestedEdge call stores its value without touching
        // the disposed capturer.
        this.paused = true;
        this.capturer.dispose();
        this.videoSource.dispose();
        this.textureHelper.dispose();
        this.peerFactory.dispose();
        // The EGL context is released last because the encoder factory and the texture helper were
        // created on it.
        this.eglBase.release();
    }
}
