// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
