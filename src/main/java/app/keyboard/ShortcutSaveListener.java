/*
 * Validates and stores a shortcut when the editor's save button is clicked. Spinner selections
 * become virtual-key codes through keyOptions and are then filtered by
 * KeyCatalog.removeUnselected. An empty result shows an error and leaves the dialog open.
 * Otherwise a ShortcutDefinition is built and either replaces the entry at index or is appended to
 * SettingsView.shortcuts. SettingsView then refreshes its list and the dialog closes.
 */
package app.keyboard;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.ShortcutDefinition;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import org.webrtc.ObserverAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ShortcutSaveListener implements View.OnClickListener {
    public final List keyOptions;

    public final ArrayList spinners;

    public final TextView errorView;

    public final EditText nameField;

    public final ShortcutDefinition existing;

    public final int index;

    public final SettingsView settings;

    public final android.app.AlertDialog dialog;

    public ShortcutSaveListener(
            int index,
            android.app.AlertDialog dialog,
            EditText nameField,
            TextView errorView,
            ArrayList spinners,
            List keyOptions,
            ShortcutDefinition existing,
            SettingsView settings) {
        this.spinners = spinners;
        this.errorView = errorView;
        this.nameField = nameField;
        this.existing = existing;
        this.index = index;
        this.settings = settings;
        this.dialog = dialog;
        this.keyOptions = keyOptions;
    }

    @Override
    public final void onClick(View view) {
        ArrayList keyCodes = new ArrayList();
        Iterator spinnerIter = spinners.iterator();
        while (spinnerIter.hasNext()) {
            Object spinner = spinnerIter.next();
            int position = ((Spinner) spinner).getSelectedItemPosition();

            Integer integer = null;
            // Out-of-range positions, such as -1 when a spinner has nothing selected, add no key.
            if (position >= 0 && position < keyOptions.size()) {
                Object kobj = keyOptions.get(position);
                KeyOption opt = ((KeyOption) kobj);
                integer = ((KeyOption) opt).virtualKey;
            }

            if (integer != null) {
                keyCodes.add(integer);
            }
        }
        ArrayList selectedKeys = KeyCatalog.removeUnselected(keyCodes);
        // Nothing to save: the error message is shown and the method returns without dismissing,
        // so the user can correct the selection.
        if (selectedKeys.isEmpty()) {
            errorView.setText("请至少选择一个按键");
            errorView.setTextColor(-38037);


            return;
        }
        // A blank or whitespace-only name falls back to the keys joined with " + ", each rendered
        // by ObserverAdapter(7); limit -1 means no truncation.
        String nameText = StringsKt.trim(nameField.getText().toString()).toString();
        String name = nameText.length() == 0
                ? CollectionsKt.joinToString(KeyCatalog.removeUnselected(selectedKeys), " + ", "", "", -1, "...", new ObserverAdapter(7))
                : nameText;


        // Editing keeps the existing shortcutId; a new shortcut takes the current time in
        // milliseconds as its id.
        ShortcutDefinition newShortcut = new ShortcutDefinition((existing != null ? existing.shortcutId : System.currentTimeMillis()), name, selectedKeys);
        // A non-negative index replaces that entry and must lie inside shortcuts, or set throws
        // IndexOutOfBoundsException; a negative index, as sent by the add button, appends.
        if (index >= 0) {
            List list = settings.shortcuts;
            list.set(index, newShortcut);
        } else {
            List list = settings.shortcuts;
            list.add(newShortcut);
        }

        SettingsView settingView = settings;
        // The list is refreshed before the dialog closes, so it already shows the saved shortcut.
        settingView.refreshShortcutList();
        dialog.dismiss();
    }
}
