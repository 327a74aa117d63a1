/*
 * Styles a RemoteActionDialog's window once the dialog is shown: it sets a rounded background,
 * caps the size to a share of the screen and centers it. The caller passes in the kind that picks
 * the variant. Kind 0 only styles and sizes the window, and every other kind also dims what lies
 * behind the dialog. The dialog must be a RemoteActionDialog, or the cast in onShow throws.
 */
package app.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Dialog dialog;
    public final Context context;

    public DialogShowListener(Dialog dialog, Context context, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: {
                Window window = ((RemoteActionDialog) dialog).getWindow();
                // getWindow can return null, and in that case nothing is styled.
                if (window != null) {
                    Context ctx = this.context;
                    window.setBackgroundDrawable(UiFactory.roundedBackground(-15394530, 8, ctx, null));
                    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                    // The size is capped at 78% of screen width or 320 dp, whichever is smaller,
                    // and likewise 76% of height or 350 dp. For example, 1080 px at density 3
                    // gives min(842, 960), which is 842 px.
                    window.setLayout(Math.min((int) (metrics.widthPixels * 0.78f), UiFactory.dp(ctx, 320)), Math.min((int) (metrics.heightPixels * 0.76f), UiFactory.dp(ctx, 350)));
                    window.setGravity(Gravity.CENTER);
                }
                break;
            }
            default: {
                Window window = ((RemoteActionDialog) dialog).getWindow();
                if (window != null) {
                    Context ctx = this.context;
                    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                    window.setBackgroundDrawable(UiFactory.roundedBackground(-15394530, 8, ctx, null));
                    // FLAG_DIM_BEHIND must be set for dimAmount to have an effect, and
                    // setAttributes pushes the changed amount to the window.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.dimAmount = 0.6f;
                    window.setAttributes(attributes);
                    // Uses the same sizing as the kind 0 branch; for example, 2400 px of height at
                    // density 3 gives min(1824, 1050), which is 1050 px.
                    window.setLayout(Math.min((int) (metrics.widthPixels * 0.78f), UiFactory.dp(ctx, 320)), Math.min((int) (metrics.heightPixels * 0.76f), UiFactory.dp(ctx, 350)));
                    window.setGravity(Gravity.CENTER);
                }
                break;
            }
        }
    }
}
