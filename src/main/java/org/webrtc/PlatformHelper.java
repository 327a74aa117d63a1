/*
 * Promotes the remote host service to a foreground service with the given notification, declaring
 * the media-projection service type.
 */
package org.webrtc;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

public abstract class PlatformHelper {
    public static void showForeground(RemoteHostService remoteHostService, Notification notification) {
        remoteHostService.startForeground(77, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

    }
}
