/*
 * Turns a Kotlin no-argument function into a click listener: every click invokes action, ignoring
 * both the clicked view and the function's result.
 */
package listeners;

import android.view.View;
import kotlin.jvm.functions.Function0;

/** Runs an action on click. */
public final class CallbackClickListener implements View.OnClickListener {
    public final Function0 action;
    public final int kind;

    public CallbackClickListener(Function0 action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
