package app.keyboard;

import kotlin.Unit;
import functions.ActionCallback;
import runtime.Function0Impl;

/**
 * Dismisses the dialog, then runs the action; every kind takes the same path and the result is
 * always Unit.
 */
public final class DismissAndRunTask implements ActionCallback {
    public final int kind;
    public final RemoteActionDialog dialog;
    public final Function0Impl action;

    public DismissAndRunTask(RemoteActionDialog dialog, ActionCallback action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        // The action must be a Function0Impl, otherwise construction throws ClassCastException.
        this.action = (Function0Impl) action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    dialog.dismiss();
                    ((ActionCallback) action).invoke();
                    break;
                }
            default:
                {
                    dialog.dismiss();
                    ((ActionCallback) action).invoke();
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
