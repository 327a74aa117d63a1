package app.menu;

import android.view.View;

/**
 * Forwards every click to target.a().
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final f0.a_2 target;

    public ActionClickListener(f0.a_2 target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Every mode calls target.a() and discards its return value.
        switch(mode) {
            case 0:
                target.a();
                return;
            case 1:
                target.a();
                return;
            case 2:
                target.a();
                return;
            case 3:
                target.a();
                return;
            case 4:
                target.a();
                return;
            default:
                target.a();
                return;
        }
    }
}
