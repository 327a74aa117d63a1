// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpReceiver receiver;
    private final RtpSender sender;
    private List<RtpCapabilities.CodecCapability> codecPreferences;

    public RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.sender = sender;
        this.receiver = receiver;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public RtpSender getSender() {
        return sender;
    }

    /**
     * The list is only stored here and never read; the SDK applies it to codec negotiation.
     */
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        this.codecPreferences = codecs;
    }
}
