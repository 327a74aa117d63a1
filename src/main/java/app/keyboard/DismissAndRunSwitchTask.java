package app.keyboard;

import kotlin.Unit;
import functions.ActionCallback;

/**
 * Every kind does the same thing: dismiss the dialog first, then invoke the action.
 */
public final class DismissAndRunSwitchTask implements ActionCallback {
    public final int kind;
    public final RemoteActionDialog dialog;
    public final ActionCallback action;

    public DismissAndRunSwitchTask(RemoteActionDialog dialog, ActionCallback action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    dialog.dismiss();
                    action.invoke();
                    break;
                }
            case 1:
                {
                    dialog.dismiss();
                    action.invoke();
                    break;
                }
            case 2:
                {
                    dialog.dismiss();
                    action.invoke();
                    break;
                }
            default:
                {
                    dialog.dismiss();
                    action.invoke();
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
