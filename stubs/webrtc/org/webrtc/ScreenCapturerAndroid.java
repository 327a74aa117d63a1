// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Captures "the screen" at the requested size and frame rate: without a real MediaProjection here,
 * each frame is a plain picture of that size whose brightness counts the frames, so a viewer can
 * tell frames apart and sizes follow changeCaptureFormat.
 */
public class ScreenCapturerAndroid {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver observer;
    private ScheduledExecutorService timer;
    private volatile int width;
    private volatile int height;
    private long frames;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    /**
     * Keeps only the observer; the helper and context are ignored, while the SDK needs a non-null
     * helper.
     */
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    /**
     * Here framerate sets a fixed tick of 1000 / framerate ms (30 gives 33 ms); the SDK ignores it
     * and frames follow the display.
     */
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ScreenCapturerThread");
            thread.setDaemon(true);
            return thread;
        });
        observer.onCapturerStarted(true);
        timer.scheduleAtFixedRate(this::capture, 0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    private void capture() {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        byte luma = (byte) (16 + (frames++ % 200));
        while (buffer.getDataY().hasRemaining()) {
            buffer.getDataY().put(luma);
        }
        buffer.getDataY().rewind();
        observer.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime()));
    }

    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
    }

    public synchronized void stopCapture() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
            observer.onCapturerStopped();
        }
    }

    /** What the system does when the user or the system ends the projection. */
    public void stopProjection() {
        stopCapture();
        mediaProjectionCallback.onStop();
    }

    public void dispose() {
        stopCapture();
    }
}
