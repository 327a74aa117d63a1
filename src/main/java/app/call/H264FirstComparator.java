/*
 * Orders codec capabilities so that H.264 entries come first, matching the name without regard to
 * case.
 */
package app.call;

import java.util.Comparator;

import org.webrtc.RtpCapabilities;

/** Puts H.264 before every other codec and leaves the rest in their order (the sort is stable). */
public final class H264FirstComparator implements Comparator<RtpCapabilities.CodecCapability> {
    @Override
    public int compare(RtpCapabilities.CodecCapability first, RtpCapabilities.CodecCapability second) {
        // false sorts before true, so a non-H.264 codec maps to true and compares greater. VP8
        // against H264 gives 1, and two H.264 entries give 0.
        return Boolean.compare(!"H264".equalsIgnoreCase(first.name), !"H264".equalsIgnoreCase(second.name));
    }
}
