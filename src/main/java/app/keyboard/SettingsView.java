/*
 * Builds a scrolling settings screen and saves it to the SharedPreferences held by a
 * SessionRepository. The constructor fills spinners for render and touch mode, size fields, a
 * keep-awake switch and a FreeRDP status line from stored values, then lists the custom shortcuts
 * from the in-memory shortcuts list. Row buttons change only that list and call
 * refreshShortcutList to rebuild the rows, and the edit button reaches showShortcutEditor, which
 * keeps at most one editor dialog in shortcutDialog. saveSettings writes every value and the
 * shortcuts as JSON, then calls callback.execute(). onDetachedFromWindow dismisses any open
 * editor.
 */
package app.keyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.auth.ui.SessionRepository;
import app.menu.RdpActions;
import app.model.RenderMode;
import app.model.ShortcutDefinition;
import app.model.TouchMode;
import app.update.verify.UpdateHelper;

import com.cyvevel.rdpwatch.nativebridge.RdpNative;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.enums.EnumEntries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsView extends ScrollView {
    /**
     * The editor dialog that is open now, or null; showShortcutEditor dismisses the previous one
     * before storing a new one, and onDetachedFromWindow dismisses and clears it.
     */
    public AlertDialog shortcutDialog;
    public final SessionRepository preferences;
    public final RdpActions callback;
    /**
     * Holds ShortcutDefinition entries in display and save order. Row listeners hold positions
     * into this list, and those positions stay valid because every change to it is followed by
     * refreshShortcutList.
     */
    public final ArrayList shortcuts;
    /**
     * Its positions follow RenderMode.ENTRIES order because the labels are built by walking
     * ENTRIES, so saveSettings maps a position back with ENTRIES.get.
     */
    public final Spinner renderSpinner;
    /**
     * Its positions follow TouchMode.ENTRIES order in the same way.
     */
    public final Spinner inputModeSpinner;
    public final EditText widthField;
    public final EditText heightField;
    public final Switch keepAwakeSwitch;
    public final LinearLayout shortcutContainer;

    public SettingsView(Context context, SessionRepository preferences, RdpActions callback) {
        super(context);
        // Row height in dp, shared by the spinners, the size row, the switch and the save button.
        Integer buttonHeight = 44;
        this.preferences = preferences;
        this.callback = callback;
        shortcuts = preferences.getCustomShortcuts();
        setBackgroundColor(-16777216);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout root = UiFactory.createColumn(context);
        // Gravity value 1 is Gravity.CENTER_HORIZONTAL; the padding is 42 dp at the sides, 18 dp
        // at the top and 32 dp at the bottom.
        root.setGravity(1);
        root.setPadding(UiFactory.dp(context, 42), UiFactory.dp(context, 18), UiFactory.dp(context, 42), UiFactory.dp(context, 32));
        addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        ViewGroup titleRow = UiFactory.createRow(context);
        View backButton = UiFactory.createIconButton(android.R.drawable.ic_media_previous, context, "\u8fd4\u56de");
        backButton.setOnClickListener(new ButtonClickListener(this, 0));
        titleRow.addView(backButton, new LinearLayout.LayoutParams(UiFactory.dp(context, 42), UiFactory.dp(context, 42)));
        titleRow.addView(UiFactory.createTitle(context, "\u8bbe\u7f6e", 20.0F), new LinearLayout.LayoutParams(0, UiFactory.dp(context, 42), 1.0F));
        root.addView(titleRow, fillWidthParams(Integer.valueOf(42)));
        root.addView(UiFactory.createCaption(context, "\u753b\u9762\u6a21\u5f0f"), fillWidthParams(null));
        EnumEntries renderModes = RenderMode.ENTRIES;
        // collectionSizeOrDefault only presizes the list, using 10 when the size is not known.
        ArrayList renderLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(renderModes, 10));
        Iterator renderIterator = renderModes.iterator();
        while (renderIterator.hasNext()) {
            renderLabels.add(((RenderMode) renderIterator.next()).label);
        }
        Spinner spinner = UiFactory.createSpinner(context, renderLabels);
        // Selecting by ordinal works because the label positions match ENTRIES order.
        spinner.setSelection(preferences.getRenderMode().ordinal());
        renderSpinner = spinner;
        root.addView(renderSpinner, fillWidthParams(buttonHeight));
        root.addView(UiFactory.createCaption(context, "\u5355\u6307\u64cd\u4f5c"), fillWidthParams(null));
        EnumEntries touchModes = TouchMode.ENTRIES;
        ArrayList touchLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(touchModes, 10));
        Iterator touchIterator = touchModes.iterator();
        while (touchIterator.hasNext()) {
            touchLabels.add(((TouchMode) touchIterator.next()).label);
        }
        Spinner touchSpinner = UiFactory.createSpinner(context, touchLabels);
        touchSpinner.setSelection(preferences.getTouchMode().ordinal());
        inputModeSpinner = touchSpinner;
        root.addView(inputModeSpinner, fillWidthParams(buttonHeight));
        root.addView(UiFactory.createCaption(context, "\u8fdc\u7a0b\u5206\u8fa8\u7387"), fillWidthParams(null));
        LinearLayout sizeRow = UiFactory.createRow(context);
        EditText widthText = UiFactory.createEditField(2, context, "\u5bbd");
        // The defaults 1280 and 720 match the fallbacks that saveSettings uses when a field does
        // not hold a number.
        widthText.setText(String.valueOf(((SharedPreferences) preferences.preferences).getInt("desktop_width", 1280)));
        widthField = widthText;
        EditText heightText = UiFactory.createEditField(2, context, "\u9ad8");
        heightText.setText(String.valueOf(((SharedPreferences) preferences.preferences).getInt("desktop_height", 720)));
        heightField = heightText;
        UiFactory.addFillView(sizeRow, widthField, 0.0F, 6);
        sizeRow.addView(UiFactory.createLabel(context, " \u00d7 ", true), new LinearLayout.LayoutParams(UiFactory.dp(context, 28), UiFactory.dp(context, 44)));
        UiFactory.addFillView(sizeRow, heightField, 0.0F, 6);
        root.addView(sizeRow, fillWidthParams(buttonHeight));
        Switch keepAwake = new Switch(context);
        keepAwake.setText("\u5c4f\u5e55\u5e38\u4eae");
        keepAwake.setTextSize(14.0F);
        keepAwake.setTextColor(-657158);
        // Keep-awake is on when no value is stored.
        keepAwake.setChecked(((SharedPreferences) preferences.preferences).getBoolean("keep_awake", true));
        keepAwake.setThumbTintList(ColorStateList.valueOf(-11684353));
        keepAwake.setTrackTintList(ColorStateList.valueOf(-14538446));
        keepAwake.setPadding(UiFactory.dp(context, 4), 0, UiFactory.dp(context, 4), 0);
        keepAwakeSwitch = keepAwake;
        UiFactory.addSpacer(root, 8);
        root.addView(keepAwakeSwitch, fillWidthParams(buttonHeight));
        // Shows the native library version when RdpNative reports it as available, and a fixed
        // caption otherwise.
        root.addView(UiFactory.createCaption(context, RdpNative.isAvailable() ? "FreeRDP " + RdpNative.version() : "FreeRDP \u672a\u52a0\u8f7d"), fillWidthParams(null));
        ViewGroup shortcutHeader = UiFactory.createRow(context);
        shortcutHeader.addView(UiFactory.createCaption(context, "\u81ea\u5b9a\u4e49\u5feb\u6377\u952e"), new LinearLayout.LayoutParams(0, UiFactory.dp(context, 38), 1.0F));
        View addShortcutButton = UiFactory.createDefaultButton(context, "\u65b0\u589e", false, 8);
        addShortcutButton.setOnClickListener(new ButtonClickListener(this, 1));
        shortcutHeader.addView(addShortcutButton, new LinearLayout.LayoutParams(UiFactory.dp(context, 76), UiFactory.dp(context, 38)));
        root.addView(shortcutHeader, fillWidthParams(Integer.valueOf(38)));
        // This is created before refreshShortcutList runs, because that method clears and fills
        // this container.
        shortcutContainer = UiFactory.createColumn(context);
        root.addView(shortcutContainer, fillWidthParams(null));
        refreshShortcutList();
        View saveButton = UiFactory.createDefaultButton(context, "\u4fdd\u5b58", false, 8);
        saveButton.setOnClickListener(new ButtonClickListener(this, 2));
        UiFactory.addSpacer(root, 12);
        root.addView(saveButton, fillWidthParams(buttonHeight));
    }

    /**
     * Appends one numbered key row with a spinner to keyList and records the spinner in rows; it
     * does nothing once rows holds maxKeys entries. Rows are numbered from rows.size() + 1, so the
     * first row gets 1. labels and keyOptions must share positions, because the spinner shows
     * labels while the preselection searches keyOptions.
     */
    public static final void addKeyRow(ArrayList rows, int maxKeys, SettingsView settings, ArrayList labels, LinearLayout keyList, List keyOptions, Integer virtualKey) {
        int selected;
        if (rows.size() >= maxKeys) {
            return;
        }
        Context context = settings.getContext();
        ViewGroup row = UiFactory.createRow(context);
        Context context2 = settings.getContext();
        TextView label = UiFactory.createLabel(context2, "\u6309\u952e " + (rows.size() + 1), false);
        label.setGravity(16);
        int dp = UiFactory.dp(settings.getContext(), 58);
        Context context3 = settings.getContext();
        row.addView(label, new LinearLayout.LayoutParams(dp, UiFactory.dp(context3, 44)));
        Context context4 = settings.getContext();
        AdapterView spinner = UiFactory.createSpinner(context4, labels);
        // A given key selects the position of the first option with that virtualKey; for example,
        // a match at the third option gives 2. No match leaves -1 and a null key gives 0, and both
        // end at position 0.
        if (virtualKey != null) {
            int vk = virtualKey.intValue();
            Iterator iterator = keyOptions.iterator();
            selected = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    selected = -1;
                    break;
                } else if (((KeyOption) iterator.next()).virtualKey == vk) {
                    break;
                } else {
                    selected++;
                }
            }
        } else {
            selected = 0;
        }
        spinner.setSelection(selected < 0 ? 0 : selected);
        Context context5 = settings.getContext();
        // This is 44 dp converted by hand with the display density and truncated by the int cast;
        // at density 2.5 it is 110 px.
        float spinnerHeight = 44.0f * context5.getResources().getDisplayMetrics().density;
        row.addView(spinner, new LinearLayout.LayoutParams(0, (int) spinnerHeight, 1.0f));
        keyList.addView(row, settings.fillWidthParams(Integer.valueOf(46)));
        // rows keeps the spinners in row order, so its size is both the next row number and the
        // count checked against maxKeys.
        rows.add(spinner);
    }

    /**
     * Opens a dialog to create a shortcut (when shortcut is null) or edit one. The dialog holds a
     * name field, one spinner row per key and a button that adds rows, all inside a ScrollView.
     * index is not used here; it is only passed on to the show listener with the fields, spinners
     * and options.
     */
    public final void showShortcutEditor(ShortcutDefinition shortcut, int index) {
        String name;
        Context context = getContext();
        LinearLayout content = UiFactory.createColumn(context);
        Context context2 = content.getContext();
        int leftPadding = UiFactory.dp(context2, 18);
        Context context3 = content.getContext();
        int topPadding = UiFactory.dp(context3, 8);
        Context context4 = content.getContext();
        int rightPadding = UiFactory.dp(context4, 18);
        content.setPadding(leftPadding, topPadding, rightPadding, 0);
        Context context6 = getContext();
        EditText nameField = UiFactory.createEditField(1, context6, "\u540d\u79f0");
        // A new shortcut, or one whose label is null, starts with an empty name.
        if (shortcut == null || (name = shortcut.label) == null) {
            name = "";
        }
        nameField.setText(name);
        content.addView(nameField, fillWidthParams(Integer.valueOf(44)));
        UiFactory.addSpacer(content, 8);
        Context context7 = getContext();
        LinearLayout keyRows = UiFactory.createColumn(context7);
        content.addView(keyRows, fillWidthParams(null));
        ArrayList keySpinners = new ArrayList();
        List initialKeys = shortcut != null ? shortcut.virtualKeys : null;
        // From here on keys is never null: a new shortcut or a null key list becomes an empty
        // list.
        List keys = initialKeys == null ? EmptyList.INSTANCE : initialKeys;
        // Keys that are neither "unselected" nor in the catalog get their own "VK 0x.." option
        ArrayList unlistedKeys = new ArrayList();
        // UNSELECTED entries are skipped outright, and a key counts as listed if any
        // KeyCatalog.combinedKeys option has the same virtualKey.
        for (Object key : keys) {
            int virtualKey = ((Number) key).intValue();
            if (virtualKey == KeyCatalog.UNSELECTED.virtualKey) {
                continue;
            }
            boolean listed = false;
            List combinedKeys = KeyCatalog.combinedKeys;
            for (Object option : combinedKeys) {
                if (((KeyOption) option).virtualKey == virtualKey) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                unlistedKeys.add(key);
            }
        }
        // distinct keeps first-seen order, so a key repeated in the shortcut yields only one extra
        // option.
        Iterable distinctKeys = CollectionsKt.distinct(unlistedKeys);
        ArrayList extraOptions = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctKeys, 10));
        for (Number number : (Iterable<Number>) distinctKeys) {
            int virtualKey = number.intValue();
            UpdateHelper.checkRadix(16);
            // The hex is uppercased with Locale.ROOT so the label does not depend on the device
            // locale; for example, 173 gives VK 0xAD.
            String hex = Integer.toString(virtualKey, 16).toUpperCase(Locale.ROOT);
            extraOptions.add(new KeyOption("VK 0x".concat(hex), virtualKey));
        }
        // The extra options come after KeyCatalog.selectableKeys, so catalog positions are
        // unchanged and keyChoices below lines up with keyOptions one to one.
        List keyOptions = CollectionsKt.plus(KeyCatalog.selectableKeys, extraOptions);
        ArrayList keyChoices = new ArrayList(CollectionsKt.collectionSizeOrDefault(keyOptions, 10));
        for (Object option : keyOptions) {
            keyChoices.add(((KeyOption) option).label);
        }
        // The row cap is 24, or higher when the shortcut already has more keys, so all of them get
        // a row; for example, 30 keys give a cap of 30.
        int maxKeys = Math.max(24, keys.size());
        int rowCount = keys.size();
        // At least 3 rows are shown; with 2 keys, the third row gets a null key and starts at
        // position 0.
        if (rowCount < 3) {
            rowCount = 3;
        }
        int row = 0;
        while (row < rowCount) {
            // Row i gets keys.get(i) while i is within keys, and null after that.
            addKeyRow(keySpinners, maxKeys, this, keyChoices, keyRows, keyOptions, (Integer) (row >= 0 && row < keys.size() ? keys.get(row) : null));
            row++;
        }
        UiFactory.addSpacer(content, 4);
        Context context8 = getContext();
        Button addKeyButton = UiFactory.createDefaultButton(context8, "+ \u6dfb\u52a0\u6309\u952e", false, 12);
        addKeyButton.setOnClickListener(new AddRowClickListener(addKeyButton, keySpinners, maxKeys, this, keyChoices, keyRows, keyOptions));
        // The add button starts enabled only while fewer than 24 rows exist, using the fixed 24
        // rather than maxKeys; for example, with 30 keys it starts disabled. Disabled buttons are
        // dimmed to 45% alpha.
        addKeyButton.setEnabled(keySpinners.size() < 24);
        addKeyButton.setAlpha(addKeyButton.isEnabled() ? 1.0f : 0.45f);
        LinearLayout.LayoutParams addKeyButtonParams = fillWidthParams(Integer.valueOf(40));
        content.addView(addKeyButton, addKeyButtonParams);
        Context context9 = getContext();
        // The hint starts empty, and the show listener gets a reference to it.
        TextView hint = UiFactory.createLabel(context9, "", true);
        hint.setTextColor(-5326654);
        LinearLayout.LayoutParams hintParams = fillWidthParams(Integer.valueOf(30));
        content.addView(hint, hintParams);
        Context context10 = getContext();
        ScrollView scrollCompat = new ScrollView(context10);
        scrollCompat.setFillViewport(false);
        scrollCompat.setVerticalScrollBarEnabled(false);
        // Mode 2 is OVER_SCROLL_NEVER; -1 and -2 give the content MATCH_PARENT width and
        // WRAP_CONTENT height.
        scrollCompat.setOverScrollMode(2);
        scrollCompat.addView(content, new ViewGroup.LayoutParams(-1, -2));
        Context context11 = getContext();
        // Both buttons get null listeners here, and the title text depends only on whether
        // shortcut is null.
        AlertDialog dialog = new AlertDialog.Builder(context11).setTitle(shortcut == null ? "\u65b0\u589e\u5feb\u6377\u952e" : "\u7f16\u8f91\u5feb\u6377\u952e").setView(scrollCompat).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u4fdd\u5b58", null).create();
        // Dismissing the old editor first keeps at most one editor dialog open and tracked in
        // shortcutDialog.
        AlertDialog previous = this.shortcutDialog;
        if (previous != null) {
            previous.dismiss();
        }
        this.shortcutDialog = dialog;
        // Both listeners are attached before show(), so the show listener runs for this display.
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
        dialog.setOnShowListener(new DialogShowListener2(index, dialog, nameField, hint, keySpinners, keyOptions, shortcut, this));
        dialog.show();
        // The window background is set after show(), and a null window is skipped.
        Window window = dialog.getWindow();
        if (window != null) {
            Context context12 = getContext();
            window.setBackgroundDrawable(UiFactory.roundedBackground(-15394530, 6, context12, null));
        }
    }

    /**
     * Returns full-width LinearLayout params. A height given in dp is scaled by display density
     * and truncated, so 44 at density 2.75 gives 121 px; null gives -2, which is WRAP_CONTENT.
     */
    public final LinearLayout.LayoutParams fillWidthParams(Integer heightDp) {
        int heightPx;
        if (heightDp != null) {
            Context context = getContext();
            float scaledHeight = heightDp.intValue() * context.getResources().getDisplayMetrics().density;
            heightPx = (int) scaledHeight;
        } else {
            heightPx = -2;
        }
        return new LinearLayout.LayoutParams(-1, heightPx);
    }

    /**
     * Clears the container and rebuilds one row per shortcut, or a single placeholder line when
     * the list is empty. Each row's buttons capture that row's index, so this must run after any
     * change to shortcuts to keep those indices right.
     */
    public final void refreshShortcutList() {
        int nextIndex;
        ViewGroup shortcutList = this.shortcutContainer;
        shortcutList.removeAllViews();
        ArrayList shortcuts = this.shortcuts;
        if (shortcuts.isEmpty()) {
            Context context = getContext();
            TextView empty = new TextView(context);
            empty.setText("\u6682\u65e0\u81ea\u5b9a\u4e49\u5feb\u6377\u952e");
            empty.setTextSize(14.0f);
            empty.setTextColor(-657158);
            empty.setGravity(17);
            empty.setLetterSpacing(0.0f);
            shortcutList.addView(empty, fillWidthParams(Integer.valueOf(44)));
            // Returns early, so no rows are built for an empty list.
            return;
        }
        Iterator iterator = shortcuts.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Object element = iterator.next();
            nextIndex = index + 1;
            // index only goes negative after int overflow, which takes more than Integer.MAX_VALUE
            // entries.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            ShortcutDefinition shortcut = (ShortcutDefinition) element;
            Context context2 = getContext();
            ViewGroup row = UiFactory.createRow(context2);
            Context context3 = row.getContext();
            int dp = UiFactory.dp(context3, 3);
            Context context4 = row.getContext();
            row.setPadding(0, dp, 0, UiFactory.dp(context4, 3));
            Context context5 = getContext();
            TextView label = UiFactory.createLabel(context5, shortcut.label, false);
            label.setMaxLines(2);
            // 8388627 is Gravity.START combined with Gravity.CENTER_VERTICAL.
            label.setGravity(8388627);
            row.addView(label, new LinearLayout.LayoutParams(0, UiFactory.dp(getContext(), 42), 1.0f));
            Context context6 = getContext();
            View upButton = UiFactory.createDefaultButton(context6, "↑", false, 12);
            View.OnClickListener upListener = new ShortcutRowListener(index, this, 0);
            // Up is disabled on the first row and down on the last, and disabled buttons are
            // dimmed to 35% alpha.
            upButton.setEnabled(index > 0);
            upButton.setAlpha(upButton.isEnabled() ? 1.0f : 0.35f);
            upButton.setOnClickListener(upListener);
            Context context7 = getContext();
            View downButton = UiFactory.createDefaultButton(context7, "↓", false, 12);
            View.OnClickListener downListener
 = new ShortcutRowListener(index, this, 1);
            downButton.setEnabled(index < shortcuts.size() - 1);
            downButton.setAlpha(downButton.isEnabled() ? 1.0f : 0.35f);
            downButton.setOnClickListener(downListener
);
            Context context8 = getContext();
            View editButton = UiFactory.createIconButton(android.R.drawable.ic_menu_edit, context8, "编辑");
            // Edit uses the settings-view form of DialogClickListener, which calls
            // showShortcutEditor with this shortcut and index.
            editButton.setOnClickListener(new DialogClickListener(this, shortcut, index));
            Context context9 = getContext();
            View deleteButton = UiFactory.createIconButton(android.R.drawable.ic_menu_delete, context9, "删除");
            // The two-argument constructor sets action 2, which is the delete case.
            deleteButton.setOnClickListener(new ShortcutRowListener(this, index));
            Iterator buttons = CollectionsKt.listOf(new View[]{upButton, downButton, editButton, deleteButton}).iterator();
            while (buttons.hasNext()) {
                View button = (View) buttons.next();
                Context context10 = getContext();
                // Each button is 38 by 38 dp with a 3 dp start margin, converted with the display
                // density.
                float scaledWidth = 38 * context10.getResources().getDisplayMetrics().density;
                int width = (int) scaledWidth;
                Context context11 = getContext();
                float scaledHeight = 38 * context11.getResources().getDisplayMetrics().density;
                int height = (int) scaledHeight;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                Context context12 = getContext();
                lp.setMarginStart((int) ((3 * context12.getResources().getDisplayMetrics().density)));
                row.addView(button, lp);
            }
            shortcutList.addView(row, fillWidthParams(Integer.valueOf(48)));
            index = nextIndex;
        }
    }

    /**
     * Writes every setting to the repository's SharedPreferences, each with its own
     * edit().apply(), and then calls callback.execute(). Checked exceptions from org.json are
     * passed on unchanged through rethrow.
     */
    public final void saveSettings() {
        try {
            SessionRepository repository = this.preferences;
            Integer parsedWidth = StringsKt.toIntOrNull(this.widthField.getText().toString());
            // A width that is not a whole number keeps the stored value, default 1280; a number
            // goes through UpdateHelper.clampInt with 320 and 8192.
            int width = parsedWidth != null ? UpdateHelper.clampInt(parsedWidth.intValue(), 320, 8192)
                    : ((SharedPreferences) repository.preferences).getInt("desktop_width", 1280);
            Integer parsedHeight = StringsKt.toIntOrNull(this.heightField.getText().toString());
            // Height works the same way, with 240 and 8192 and a default of 720.
            int height = parsedHeight != null ? UpdateHelper.clampInt(parsedHeight.intValue(), 240, 8192)
                    : ((SharedPreferences) repository.preferences).getInt("desktop_height", 720);
            int renderIndex = this.renderSpinner.getSelectedItemPosition();
            RenderMode renderMode = (RenderMode) RenderMode.ENTRIES.get(renderIndex);
            SharedPreferences prefs = (SharedPreferences) repository.preferences;
            // The render mode is stored by enum name under render, while the touch mode goes
            // through repository.setTouchMode.
            prefs.edit().putString("render", renderMode.name()).apply();
            int touchIndex = this.inputModeSpinner.getSelectedItemPosition();
            repository.setTouchMode((TouchMode) TouchMode.ENTRIES.get(touchIndex));
            prefs.edit().putInt("desktop_width", width).apply();
            prefs.edit().putInt("desktop_height", height).apply();
            boolean keepAwakeValue = this.keepAwakeSwitch.isChecked();
            prefs.edit().putBoolean("keep_awake", keepAwakeValue).apply();
            ArrayList shortcuts = this.shortcuts;
            JSONArray root = new JSONArray();
            Iterator iterator = shortcuts.iterator();
            // Each shortcut becomes an object with id, name and keys, and the array keeps list
            // order, so moves made with the row buttons are saved.
            while (iterator.hasNext()) {
                ShortcutDefinition shortcut = (ShortcutDefinition) iterator.next();
                JSONObject entry = new JSONObject();
                entry.put("id", shortcut.shortcutId);
                entry.put("name", shortcut.label);
                entry.put("keys", new JSONArray(shortcut.virtualKeys));
                root.put(entry);
            }
            prefs.edit().putString("custom_shortcuts", root.toString()).apply();
            // The callback runs only after all writes have been queued.
            this.callback.execute();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Dismissing here keeps an editor dialog from staying up after this view leaves the
        // window, and the reference is dropped either way.
        AlertDialog alertDialog = this.shortcutDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        this.shortcutDialog = null;
        super.onDetachedFromWindow();
    }

    // Passes checked exceptions (e.g. from org.json) on without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
