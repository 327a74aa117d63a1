package org.webrtc;

public final class IntArgRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public IntArgRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 passes value to HardwareVideoEncoder.a, and every other kind passes it to
        // SurfaceTextureHelper.f. Target must be the matching type.
        switch (this.kind) {
            default: {
                SurfaceTextureHelper.f((SurfaceTextureHelper)this.target, this.value);
                return;
            }
            case 0: 
        }
        HardwareVideoEncoder.a((HardwareVideoEncoder)this.target, this.value);
    }
}
