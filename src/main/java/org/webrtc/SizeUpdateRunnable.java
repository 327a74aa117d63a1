/*
 * Applies a new remote desktop size to the RDP view's viewport, then refits it and redraws when
 * frame updates are enabled.
 */
package org.webrtc;

import com.cyvevel.rdpwatch.RdpActivity;

import app.menu.ConnectionState;

import app.model.ViewportTransform;

import app.keyboard.RdpView;

public final class SizeUpdateRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final int width;
    public final int height;

    public SizeUpdateRunnable(Object target, int width, int height, int kind) {
        this.kind = kind;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // Every kind resizes the RDP view.
        switch (this.kind) {
            default: {
                RdpActivity activity = (RdpActivity)this.target;

                // Sizes arriving while the screen is hidden, not resumed, finishing or outside a
                // session are dropped, not queued.
                if (activity.visible && activity.resumed && !activity.finishing && activity.state == ConnectionState.SESSION) {
                    RdpView rdpView = activity.rdpView;
                    if (rdpView != null) {
                        ViewportTransform transform = rdpView.viewport;
                        // Clamping to 1 keeps dimensions positive, so a reported 0 by 768 becomes
                        // 1 by 768 before fitToView.
                        transform.columns = Math.max(1, width);
                        transform.rows = Math.max(1, height);
                        transform.fitToView();
                        if (rdpView.frameUpdatesEnabled) {
                            rdpView.invalidate();
                        }
                    }
                }
                return;
            }
        }
    }
}
