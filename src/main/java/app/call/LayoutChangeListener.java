/*
 * Records the remote viewer's new size in its ZoomPanState and queues the zoom-or-pan update as a
 * RemoteActivityTask of kind 1. A layout that keeps the same width and height does nothing.
 */
package app.call;

import android.view.View;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

/** The viewer's frame changed size: the zoom is fitted again (first time) or the pan kept inside. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final AndroidRemoteActivity activity;

    public LayoutChangeListener(AndroidRemoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ZoomPanState viewport = this.activity.viewport;
        if (right - left == viewport.viewWidth && bottom - top == viewport.viewHeight) {
            return;
        }
        // Only the new bounds matter, because the state already holds the last size seen. Storing
        // it first is what lets repeated layouts of equal size return early.
        viewport.viewWidth = right - left;
        viewport.viewHeight = bottom - top;
        // Applied after this layout pass, not inside it.
        v.post(new RemoteActivityTask(this.activity, 1));
    }
}
