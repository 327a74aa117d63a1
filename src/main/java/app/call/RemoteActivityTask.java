/*
 * Applies viewer updates on the UI thread. Kind 2 hides the status text once video is showing.
 * Every other kind copies the video size into the zoom state. It then either fits the zoom when
 * the flag is set and a usable scale exists, or keeps the pan within bounds. In both cases it
 * redraws through updateViewport.
 */
package app.call;

import android.view.View;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

/** On the viewer's UI thread: kind 1 the video or view size changed, kind 2 the first frame arrived. */
public final class RemoteActivityTask implements Runnable {
    public final AndroidRemoteActivity activity;
    public final int kind;

    public RemoteActivityTask(AndroidRemoteActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        AndroidRemoteActivity activity = this.activity;
        if (this.kind == 2) {
            if (activity.statusText != null) {
                activity.statusText.setVisibility(View.GONE);
            }
            return;
        }
        ZoomPanState viewport = activity.viewport;
        viewport.contentWidth = activity.videoWidth;
        viewport.contentHeight = activity.videoHeight;
        // The first known size starts zoomed to the frame's width; later changes keep the zoom.
        if (activity.needsViewportUpdate && viewport.fitScale() > 0) {
            viewport.resetZoom();
            activity.needsViewportUpdate = false;
        } else {
            viewport.clampPan();
        }
        activity.updateViewport();
    }
}
