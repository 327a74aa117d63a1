/*
 * Handles the add-row button of a shortcut key editor. Each click adds a key row through
 * SettingsView.addKeyRow with all the shared collaborators held in final fields. It then enables
 * the button only while fewer than 24 spinners exist, and dims it when disabled.
 */
package app.keyboard;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class AddRowClickListener implements View.OnClickListener {
    public final Button addButton;

    public final ArrayList spinners;
    public final int rowIndex;

    public final SettingsView settings;

    public final ArrayList keyOptions;

    public final LinearLayout container;

    public final List rowItems;

    public AddRowClickListener(
            Button addButton,
            ArrayList spinners,
            int rowIndex,
            SettingsView settings,
            ArrayList keyOptions,
            LinearLayout container,
            List rowItems) {
        this.addButton = addButton;
        this.spinners = spinners;
        this.rowIndex = rowIndex;
        this.settings = settings;
        this.keyOptions = keyOptions;
        this.container = container;
        this.rowItems = rowItems;
    }

    @Override
    public final void onClick(View view) {
        SettingsView.addKeyRow(spinners, rowIndex, settings, keyOptions, container, rowItems, null);
        // The limit is checked after addKeyRow has run, so the count includes any row it just
        // added; at 24 or more the button is disabled.
        boolean can = spinners.size() < 24;
        View btn = addButton;
        btn.setEnabled(can);
        // Alpha is read back from isEnabled, so it follows the state just set: 1.0 when enabled,
        // 0.45 when disabled.
        float alpha = btn.isEnabled() ? 1.0f : 0.45f;
        btn.setAlpha(alpha);
    }
}
