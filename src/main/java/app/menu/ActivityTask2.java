/*
 * Runs one of three actions against the RDP activity, chosen by kind: 0 returns to the connection
 * screen, 1 reapplies fullscreen, and any other value hides the hint view.
 */
package app.menu;

import android.view.View;

import com.cyvevel.rdpwatch.RdpActivity;

public final class ActivityTask2 implements Runnable {
    /**
     * Selects the branch in run. Every value other than 0 and 1 takes the hint-hiding branch.
     */
    public final int kind;

    public final RdpActivity activity;

    public ActivityTask2(final RdpActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Only fall back to the connection screen while a live session is still in the foreground
                if (this.activity.destroyed || this.activity.isFinishing() || this.activity.backgrounded || !this.activity.resumed || this.activity.state != ConnectionState.SESSION) {
                    // If any of these checks fails, the task does nothing, so it never resets a
                    // session the user has already left.
                    return;
                }
                this.activity.resetToConnection();
                return;
            }
            case 1: {
                this.activity.applyFullscreen();
                return;
            }
            default: {
                // The hint view may not exist yet.
                if (this.activity.hintView != null) {
                    this.activity.hintView.setVisibility(View.GONE);

                    return;
                }
                return;
            }
        }
    }
}
