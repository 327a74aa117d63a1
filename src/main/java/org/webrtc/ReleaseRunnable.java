package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one deferred release or completion call, chosen by kind. Target must be the type that kind
 * casts to, or run throws ClassCastException.
 */
public final class ReleaseRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ReleaseRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Any kind without its own case, such as 7 or a negative value, ends up here.
            default: {
                VideoFileRenderer.b((VideoFileRenderer)this.target);
                return;
            }
            case 6: {
                ((CountDownLatch)this.target).countDown();
                return;
            }
            case 5: {
                ScreenCapturerAndroid.a((ScreenCapturerAndroid)this.target);
                return;
            }
            case 4: {
                ((VideoFrame.I420Buffer)this.target).release();
                return;
            }
            case 3: {
                ((EglBase.EglConnection)this.target).release();
                return;
            }
            case 2: {
                EglRenderer.h((EglRenderer)this.target);
                return;
            }
            case 1: {
                EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection)this.target);
                return;
            }
            // Kind 0 falls out of the switch to the call below.
            case 0: 
        }
        EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection)this.target);
    }
}
