/*
 * A Kotlin no-argument function that dismisses a RemoteActionDialog and then invokes the wrapped
 * action, returning Unit. Every branch of the kind switch, the default included, takes these same
 * two steps in this order. As a result the dialog is already closed by the time the action runs.
 */
package app.keyboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissAndRunSwitchTask implements Function0 {
    public final int kind;
    public final RemoteActionDialog dialog;
    public final Function0 action;

    public DismissAndRunSwitchTask(RemoteActionDialog dialog, Function0 action, int kind) {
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
