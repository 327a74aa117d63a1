/*
 * Reacts when the keyboard dialog is dismissed. It looks up the activity that owns the dialog. If
 * that activity is the RDP session screen, it restores full screen and moves focus back to the
 * desktop view so key input reaches it again. Any other owner, or none, is ignored.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyvevel.rdpwatch.RdpActivity;

import app.keyboard.KeyboardDialog;

/** Kind 1: the keyboard dialog closed; the session screen goes back to full screen with the desktop focused. */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final KeyboardDialog dialog;

    public DismissListener(int kind, KeyboardDialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Activity owner = this.dialog.getOwnerActivity();
        if (owner instanceof RdpActivity) {
            RdpActivity activity = (RdpActivity) owner;
            activity.applyFullscreen();
            // The desktop view field can be null, so focus is requested only when the view exists.
            if (activity.rdpView != null) {
                activity.rdpView.requestFocus();
            }
        }
    }
}
