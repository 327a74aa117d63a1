package listeners;

import android.view.View;

/** Runs an action on click. */
public final class CallbackClickListener implements View.OnClickListener {
    public final functions.ActionCallback action;
    public final int kind;

    public CallbackClickListener(functions.ActionCallback action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
