package app.menu;

import app.call.SignalingSession;

/** A posted step: kind 2 polls the signaling room, kind 4 runs a sign-in ticket poll again. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                ((SignalingSession) this.target).poll();
                return;
            default:
                ((app.callback.ActionCallback) this.target).run();
        }
    }
}
