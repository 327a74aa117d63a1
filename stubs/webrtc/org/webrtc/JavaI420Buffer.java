// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.nio.ByteBuffer;

/** A frame in memory: full-size luma plane and quarter-size chroma planes. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        // Only the luma plane exists here; the SDK allocates chroma planes too.
        this.dataY = ByteBuffer.allocateDirect(width * height);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public ByteBuffer getDataY() {
        return dataY;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
