/*
 * Dispatches SettingsView button clicks by a kind code: kind 1 opens the shortcut editor with no
 * shortcut and index -1, and every other kind, 0 included, saves the settings.
 */
package app.keyboard;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsView settings;

    public ButtonClickListener(SettingsView settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                settings.saveSettings();
                break;
            case 1:
                settings.showShortcutEditor(null, -1);
                break;
            default:
                settings.saveSettings();
                break;
        }
    }
}
