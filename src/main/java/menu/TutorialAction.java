/*
 * Picks its casts by mode on each invoke and always returns Unit.
 */
package menu;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.cyvevel.rdpwatch.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Mode 0 records that the tutorial was read and lets the startup login go on; mode 1 is the
 * dialog's button: it closes the dialog, then runs mode 0.
 */
public final class TutorialAction implements Function0 {
    public final Object target;
    public final Object argument;
    public final int mode;

    public TutorialAction(Object target, Object argument, int mode) {
        this.target = target;
        this.argument = argument;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        // Any mode but 1 records. In mode 1, argument is expected to be a mode-0 action, so the
        // dialog closes before the record is written.
        if (this.mode == 1) {
            ((Dialog) this.target).dismiss();
            ((Function0) this.argument).invoke();
        } else {
            // In this branch target must be a MainActivity and argument a SharedPreferences, or
            // the casts throw.
            MainActivity activity = (MainActivity) this.target;
            ((SharedPreferences) this.argument).edit().putString("tutorial", "2026-10-06").apply();
            // maybeStartLogin waits for the dialog to be gone, so it is forgotten first.
            activity.consentDialog = null;
            activity.maybeStartLogin();
        }
        return Unit.INSTANCE;
    }
}
