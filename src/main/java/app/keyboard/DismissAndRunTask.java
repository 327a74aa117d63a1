/*
 * A Kotlin no-argument function that dismisses a RemoteActionDialog and then runs a stored
 * function reference, returning Unit. The reference is kept typed as FunctionReferenceImpl and
 * cast back to Function0 to invoke it. Both branches of the kind switch dismiss before invoking.
 */
package app.keyboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class DismissAndRunTask implements Function0 {
    public final int kind;
    public final RemoteActionDialog dialog;
    public final FunctionReferenceImpl action;

    public DismissAndRunTask(RemoteActionDialog dialog, Function0 action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        // The action must be a FunctionReferenceImpl, otherwise construction throws
        // ClassCastException.

        this.action = (FunctionReferenceImpl) action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    dialog.dismiss();
                    ((Function0) action).invoke();
                    break;
                }
            default:
                {
                    dialog.dismiss();
                    ((Function0) action).invoke();
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
