/*
 * Re-positions the floating menu button after every layout pass of the view it is registered on,
 * by handing the seven values captured at construction to UpdateHelper.positionMenuButton; the new
 * and old bounds passed to onLayoutChange are ignored.
 */
package widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.update.verify.UpdateHelper;
import callback.ButtonLayoutState;
import kotlin.jvm.internal.Ref;

/** Keeps the floating menu button inside its layout whenever the layout changes size. */
public final class MenuLayoutListener implements View.OnLayoutChangeListener {
    public final FrameLayout layout;
    public final ImageButton button;
    public final Context context;
    /**
     * A mutable holder rather than a boolean, so a value set during one positioning call is seen
     * on the next, and by whoever else holds the same Ref.
     */
    public final Ref.BooleanRef positioned;
    public final float initialX;
    public final float initialY;
    public final ButtonLayoutState state;

    public MenuLayoutListener(FrameLayout layout, ImageButton button, Context context, Ref.BooleanRef positioned,
            float initialX, float initialY, ButtonLayoutState state) {
        this.layout = layout;
        this.button = button;
        this.context = context;
        this.positioned = positioned;
        this.initialX = initialX;
        this.initialY = initialY;
        this.state = state;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        UpdateHelper.positionMenuButton(this.layout, this.button, this.context, this.positioned, this.initialX,
                this.initialY, this.state);
    }
}
