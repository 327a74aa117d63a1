package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Carries a target and one argument to a static handler chosen by kind.
 */
public final class VideoDispatchRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public VideoDispatchRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kinds 1 to 4 go to EglRenderer or VideoFileRenderer. Kind 0 falls out to
        // TextureBufferImpl, and any other kind goes to VideoSource.
        switch (this.kind) {
            default: {
                VideoSource.c((VideoSource)this.target, (VideoFrame)this.argument);
                return;
            }
            case 4: {
                VideoFileRenderer.c((VideoFileRenderer)this.target, (CountDownLatch)this.argument);
                return;
            }
            case 3: {
                VideoFileRenderer.a((VideoFileRenderer)this.target, (VideoFrame)this.argument);
                return;
            }
            case 2: {
                EglRenderer.d((EglRenderer)this.target, (CountDownLatch)this.argument);
                return;
            }
            case 1: {
                EglRenderer.a((EglRenderer)this.target, (Runnable)this.argument);
                return;
            }
            case 0: 
        }
        TextureBufferImpl.b((TextureBufferImpl)this.target, (TextureBufferImpl.RefCountMonitor)this.argument);
    }
}
