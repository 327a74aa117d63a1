// Stand-in for the WebRTC Android SDK (native; it cannot load on this JVM): same signatures as the SDK
// for the members the project calls.
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
    public static class CodecCapability {
        public String name;
        public MediaStreamTrack.MediaType kind;

        public CodecCapability(String name, MediaStreamTrack.MediaType kind) {
            this.name = name;
            this.kind = kind;
        }
    }

    public List<CodecCapability> codecs;

    public RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
