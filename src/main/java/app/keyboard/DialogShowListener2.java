/*
 * Wires the shortcut editor's positive button once its dialog is on screen. It hands every piece
 * of editor state it holds to a new ShortcutSaveListener. That listener, rather than the dialog's
 * default button handling, then decides whether the dialog closes.
 */
package app.keyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.model.ShortcutDefinition;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public final ArrayList spinners;

    public final TextView errorView;

    public final EditText nameField;

    public final ShortcutDefinition existing;

    public final int index;

    public final SettingsView settings;

    public final List keyOptions;

    public DialogShowListener2(
            int index,
            AlertDialog dialog,
            EditText nameField,
            TextView errorView,
            ArrayList spinners,
            List keyOptions,
            ShortcutDefinition existing,
            SettingsView settings) {
        this.dialog = dialog;
        this.spinners = spinners;
        this.errorView = errorView;
        this.nameField = nameField;
        this.existing = existing;
        this.index = index;
        this.settings = settings;
        this.keyOptions = keyOptions;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // AlertDialog.getButton returns the button only after show, hence onShow. Setting the
        // button's own click listener replaces the default auto-dismiss, so an invalid entry keeps
        // the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ShortcutSaveListener(index, dialog, nameField, errorView, spinners, keyOptions, existing, settings));

    }
}
