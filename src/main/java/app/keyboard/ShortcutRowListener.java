/*
 * Handles the move-up, move-down and delete buttons of one shortcut row. It changes the owner's
 * shortcuts list and then calls refreshShortcutList, which rebuilds all rows with fresh indices.
 * The three-argument constructor takes the action from the caller, and the two-argument one always
 * sets action 2, delete.
 */
package app.keyboard;

import android.view.View;

import app.model.ShortcutDefinition;

import java.util.ArrayList;

public final class ShortcutRowListener implements View.OnClickListener {
    // 0: move up, 1: move down, otherwise delete
    public final int action;
    /**
     * The row's position in owner.shortcuts when the rows were last built.
     */
    public final int index;
    public final SettingsView owner;

    public ShortcutRowListener(int index, SettingsView owner, int action) {
        this.action = action;
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                SettingsView settings = this.owner;
                ArrayList shortcuts = settings.shortcuts;
                int index = this.index;
                if (index > 0) {
                    // Removing the entry and reinserting it one place earlier swaps it with its
                    // predecessor; for example, [A, B, C] at index 2 becomes [A, C, B].
                    ShortcutDefinition moved = (ShortcutDefinition) shortcuts.remove(index);
                    index--;
                    shortcuts.add(index, moved);
                    settings.refreshShortcutList();
                }
                break;
            }
            case 1: {
                SettingsView settings = this.owner;
                ArrayList shortcuts = settings.shortcuts;
                int last = shortcuts.size() - 1;
                int index = this.index;
                // The last entry cannot move down; for example, [A, B, C] at index 0 becomes [B,
                // A, C].
                if (index < last) {
                    ShortcutDefinition moved = (ShortcutDefinition) shortcuts.remove(index);
                    index++;
                    shortcuts.add(index, moved);
                    settings.refreshShortcutList();
                }
                break;
            }
            default: {
                int index = this.index;
                SettingsView settings = this.owner;
                // index is an int, so this calls ArrayList.remove(int) and removes by position,
                // not by value.
                settings.shortcuts.remove(index);
                settings.refreshShortcutList();
                break;
            }
        }
    }

    public ShortcutRowListener(SettingsView owner, int index) {
        action = 2;
        this.owner = owner;
        this.index = index;
    }
}
