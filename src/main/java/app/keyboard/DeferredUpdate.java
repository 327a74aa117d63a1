/*
 * Runnable that applies one delayed state change to an RdpView, chosen by the action code given at
 * construction.
 */
package app.keyboard;

public final class DeferredUpdate implements Runnable {
    public final int action;
    public final RdpView target;

    public DeferredUpdate(RdpView rdpView, int i) {
        this.action = i;
        this.target = rdpView;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // Action 0 clears twoFingerActive, which lets GestureListener's single-finger handlers
            // act again.
            case 0:
                this.target.twoFingerActive = false;
                return;
            default: {
                // clear the cursor position and redraw when enabled
                RdpView view = this.target;
                view.cursorPosition = null;
                if (view.frameUpdatesEnabled) {
                    view.invalidate();
                }
                return;
            }
        }
    }
}
