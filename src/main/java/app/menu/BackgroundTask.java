package app.menu;

import java.util.Arrays;

import app.call.SignalingSession;
import app.keyboard.KeyboardDialog;
import kotlin.jvm.functions.Function0;
import secure.store.SecureKeyStore;

/**
 * A posted step: kind 2 polls the signaling room, kind 4 runs a sign-in ticket poll again, kind 6
 * keeps the keyboard dialog's text as an encrypted draft.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                ((SignalingSession) this.target).poll();
                return;
            case 6: {
                KeyboardDialog dialog = (KeyboardDialog) this.target;
                char[] text = dialog.inputField.getText().toString().toCharArray();
                try {
                    ((SecureKeyStore) dialog.preferences.keyboardDraftStore).saveSecret(text);
                } finally {
                    Arrays.fill(text, '\0');
                }
                return;
            }
            default:
                ((Function0) this.target).invoke();
        }
    }
}
