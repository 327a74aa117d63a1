/*
 * Clears SettingsView.shortcutDialog when a dialog is dismissed. It does so only if the field
 * still points to this very dialog, so a dialog opened later stays registered.
 */
package app.keyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final SettingsView settings;

    public final AlertDialog dialog;

    public DialogDismissListener(SettingsView settings, AlertDialog dialog) {
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        SettingsView settingsView = settings;
        AlertDialog dialogView = dialog;
        // Reference comparison on purpose: only the same dialog instance counts as a match.
        if (((SettingsView) settingsView).shortcutDialog == dialogView) {
            ((SettingsView) settingsView).shortcutDialog = null;
        }
    }
}
