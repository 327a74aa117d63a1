/*
 * Click handler for key and shortcut buttons in a keyboard dialog, chosen by the action code: 0
 * sends the held keys plus the clicked key as a one-off shortcut, 1 toggles the clicked key in the
 * dialog's held set and repaints every key button, and any other code sends a prebuilt shortcut.
 * The payload is a KeyOption for codes 0 and 1 and a ShortcutDefinition otherwise.
 */
package app.keyboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import app.model.ShortcutDefinition;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class OptionClickListener implements View.OnClickListener {
    public final int action;
    public final KeyboardDialog dialog;
    public final Object payload;

    public OptionClickListener(KeyboardDialog dialog, Object payload, int action) {
        this.action = action;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Send the held modifier keys followed by this key.
                KeyOption option = (KeyOption) payload;
                KeyboardDialog dialog = this.dialog;
                // Held keys are copied in the iteration order of pressedKeys and the clicked key
                // goes last, e.g. held A and B with key C gives [A, B, C].
                Collection pressed = CollectionsKt.toList(dialog.pressedKeys);
                ArrayList<Integer> others = new ArrayList<>(pressed.size() + 1);
                others.addAll(pressed);
                others.add(option.virtualKey);
                String label = option.label;
                ShortcutDefinition shortcut =
                        new ShortcutDefinition(-1L, label, others);
                dialog.reportSendResult(label, dialog.session.sendShortcut(shortcut));
                break;
            }
            case 1: {
                // Toggle the key as held and recolor all key buttons.
                KeyOption option = (KeyOption) payload;
                KeyboardDialog dialog = this.dialog;
                AbstractCollection pressedKeys = dialog.pressedKeys;
                int virtualKey = option.virtualKey;
                // add returns false when the key is already held, so a second click on the same
                // button removes it.
                if (!pressedKeys.add(virtualKey)) {
                    pressedKeys.remove(virtualKey);
                }
                for (Map.Entry<Integer, Button> entry :
                        dialog.keyViews.entrySet()) {
                    int key = entry.getKey().intValue();
                    Button button = entry.getValue();
                    boolean selected = pressedKeys.contains(key);
                    // Held keys get the bright fill and the rest the default; the corner radius is
                    // 6 dp in pixels, e.g. 12 px at density 2.0.
                    int color = selected ? 0xFF0077FF : 0xFF222932;
                    Context context = dialog.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(color);
                    background.setCornerRadius(
                            (int) (6 * context.getResources().getDisplayMetrics().density));
                    button.setBackground(background);
                }
                break;
            }
            default: {
                ShortcutDefinition shortcut = (ShortcutDefinition) payload;
                dialog.reportSendResult(shortcut.label,
                        dialog.session.sendShortcut(shortcut));
                break;
            }
        }
    }
}
