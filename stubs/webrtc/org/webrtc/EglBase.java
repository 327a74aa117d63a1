// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    int[] CONFIG_PLAIN = new int[0];

    /**
     * Makes no EGL context here; its native handle is always 0, unlike the SDK.
     */
    static EglBase create() {
        return new EglBase() {
            private final Context context = () -> 0L;

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
