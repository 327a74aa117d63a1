package org.webrtc;

import android.net.NetworkRequest;

public abstract class NetworkRequestHelper {
    public static void includeOtherUidNetworks(NetworkRequest.Builder builder) {
        // The request can also match networks not limited to this app's uid. This builder method
        // needs API 31 or later.
        builder.setIncludeOtherUidNetworks(true);
    }
}
