// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import android.view.SurfaceHolder;

/**
 * Renders the frames it is given onto a surface. The stand-in draws nothing: it keeps the size of
 * the last frame and how many it got, which is what the viewer's listeners and tests look at.
 */
public class SurfaceEglRenderer implements SurfaceHolder.Callback, VideoSink {
    private final String name;
    private volatile RendererCommon.RendererEvents events;
    private volatile float layoutAspectRatio;
    public volatile long framesRendered;
    public volatile int frameWidth;
    public volatile int frameHeight;

    public SurfaceEglRenderer(String name) {
        this.name = name;
    }

    /**
     * Keeps only the listener; the SDK also builds its EGL render thread from the other arguments.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.events = rendererEvents;
    }

    /**
     * Never read here; the SDK crops frames to this ratio.
     */
    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        boolean first = framesRendered++ == 0;
        boolean resized = width != frameWidth || height != frameHeight;
        frameWidth = width;
        frameHeight = height;
        RendererCommon.RendererEvents listener = events;
        if (listener != null) {
            if (first) {
                listener.onFirstFrameRendered();
            }
            if (resized) {
                listener.onFrameResolutionChanged(width, height, frame.getRotation());
            }
        }
    }

    public void release() {
        events = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
