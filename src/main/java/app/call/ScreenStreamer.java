package app.call;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoTrack;

/** The screen capture of the sharing side (it comes with the host issue); the members used so far. */
public final class ScreenStreamer {
    public EglBase eglBase;
    public PeerConnectionFactory peerFactory;
    public VideoTrack videoTrack;
    public volatile boolean highQuality;
    public volatile boolean paused;

    public void applyOutputFormat() {
    }
}
