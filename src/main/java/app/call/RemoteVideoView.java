/*
 * Passes every incoming frame to its EGL renderer. When a listener is set, it also raises the
 * first-frame event once and a resolution event whenever the rotated frame size changes.
 */
package app.call;

import android.content.Context;
import android.view.SurfaceView;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/** The viewer's video surface: frames go to its renderer, which reports the first frame and size changes. */
public final class RemoteVideoView extends SurfaceView implements VideoSink {
    public final SurfaceEglRenderer renderer = new SurfaceEglRenderer("RemoteVideoView");
    public RendererCommon.RendererEvents frameListener;
    /**
     * These hold the last rotated size reported. Both start at 0, so the first frame seen with a
     * listener always counts as a change.
     */
    private int width;
    private int height;
    /**
     * Set once the first-frame event has fired and never cleared, so the event fires at most once
     * per view.
     */
    private boolean shown;

    public RemoteVideoView(Context context) {
        super(context);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        this.renderer.onFrame(frame);
        RendererCommon.RendererEvents listener = this.frameListener;
        // Without a listener the frame is only rendered and nothing is recorded. The first frame
        // that arrives after a listener is set still raises both events.
        if (listener == null) {
            return;
        }
        // The renderer was set up without events, so the view reports them itself.
        if (!this.shown) {
            this.shown = true;
            listener.onFirstFrameRendered();
        }
        if (frame.getRotatedWidth() != this.width || frame.getRotatedHeight() != this.height) {
            this.width = frame.getRotatedWidth();
            this.height = frame.getRotatedHeight();
            // The change test uses the rotated size, but the event carries the unrotated buffer
            // size plus the rotation. A rotation alone, such as 1280x720 turning 90 degrees,
            // therefore also fires it.
            listener.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
    }
}
