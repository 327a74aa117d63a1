/*
 * Adapts a Kotlin Function0 to an Android View.OnClickListener so any no-argument action can be
 * attached to a view. The clicked view is ignored, target is called once per click, and the mode
 * number stored at construction only picks a switch branch.
 */
package app.menu;

import android.view.View;
import kotlin.jvm.functions.Function0;

/**
 * Forwards every click to target.invoke().
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Function0 target;

    public ActionClickListener(Function0 target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Every mode calls target.invoke() and discards its return value.
        switch(mode) {
            case 0:
                target.invoke();
                return;
            case 1:
                target.invoke();
                return;
            case 2:
                target.invoke();
                return;
            case 3:
                target.invoke();
                return;
            case 4:
                target.invoke();
                return;
            default:
                target.invoke();
                return;
        }
    }
}
