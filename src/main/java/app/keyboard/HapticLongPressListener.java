/*
 * Long-press handler that runs the given action, then plays the long-press haptic on the button;
 * returning true consumes the press so no click follows.
 */
package app.keyboard;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;

import kotlin.jvm.functions.Function0;

public final class HapticLongPressListener implements View.OnLongClickListener {

    public final Function0<?> action;
    public final ImageButton button;

    public HapticLongPressListener(Function0<?> action, ImageButton button) {
        this.action = action;
        this.button = button;
    }

    @Override
    public final boolean onLongClick(View view) {
        action.invoke();
        button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }
}
