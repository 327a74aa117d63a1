/*
 * Debounces edits in a keyboard dialog's text field: each change reschedules the dialog's refresh
 * task on its main handler, so it runs once, 220 ms after the last keystroke.
 */
package app.keyboard;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import app.menu.BackgroundTask;

public final class DebounceTextWatcher implements TextWatcher {
    public final KeyboardDialog dialog;

    public DebounceTextWatcher(KeyboardDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void afterTextChanged(Editable text) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        KeyboardDialog dialog = this.dialog;
        Handler handler = dialog.mainHandler;
        BackgroundTask task = dialog.refreshTask;
        // Removing the pending post first makes a burst of keystrokes yield one run.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 220L);
    }
}
