/*
 * Supplies the GlDrawer that the renderer interface requires. Every method returns at once without
 * touching GL state, and the stored view is not read here.
 */
package app.call;

import org.webrtc.RendererCommon;

/** The viewer renderer's drawer; drawing itself is the renderer's GL work. */
public final class FrameBufferDrawer implements RendererCommon.GlDrawer {
    public final RemoteVideoView view;

    public FrameBufferDrawer(RemoteVideoView view) {
        this.view = view;
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    /**
     * Nothing is freed here because this drawer allocates no GL resources.
     */
    @Override
    public void release() {
    }
}
