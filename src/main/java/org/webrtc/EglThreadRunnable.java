package org.webrtc;

public final class EglThreadRunnable
implements Runnable {
    public final int kind;
    public final EglThread thread;

    public EglThreadRunnable(EglThread thread, int kind) {
        this.kind = kind;
        this.thread = thread;
    }

    @Override
    public final void run() {
        // Kind 0 calls EglThread.c, and every other kind calls EglThread.d.
        switch (this.kind) {
            default: {
                EglThread.d(this.thread);
                return;
            }
            case 0: 
        }
        EglThread.c(this.thread);
    }
}
