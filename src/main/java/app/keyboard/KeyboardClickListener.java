/*
 * Click handler for a keyboard dialog's buttons, chosen by the action code given at construction:
 * 0 dismisses the dialog, 1 types the text field's contents into the session, and any other code
 * sends Ctrl + Alt + Delete through the native bridge, reporting the outcome through the dialog.
 */
package app.keyboard;

import android.view.View;
import android.widget.EditText;

import com.cyvevel.rdpwatch.nativebridge.RdpNative;
import kotlin.jvm.internal.Intrinsics;
import secure.store.SecureKeyStore;
import app.session.RdpSession;
import app.session.ShortcutSendResult;

public final class KeyboardClickListener implements View.OnClickListener {
    public final int action;
    public final KeyboardDialog dialog;

    public KeyboardClickListener(KeyboardDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                dialog.dismiss();
                break;
            case 1: {
                KeyboardDialog dialog = this.dialog;
                EditText textInput = dialog.inputField;
                // A null field means it was never assigned; Kotlin's uninitialized-property
                // exception is thrown rather than going on.
                if (textInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("textInput");
                    throw null;
                }
                String text = textInput.getText().toString();
                // Empty text is ignored; after sending, the field and the stored keyboard draft
                // are both cleared so the sent text does not come back.
                if (text.length() > 0) {
                    dialog.session.typeText(text);
                    textInput.getText().clear();
                    ((SecureKeyStore) dialog.preferences.keyboardDraftStore).clearAll();
                }
                break;
            }
            default:
                // Ctrl + Alt + Delete goes through the native secure attention call.
                KeyboardDialog dialog = this.dialog;
                RdpSession gateway = dialog.session;
                gateway.getClass();
                // The handle is held only for this call and released in finally even if a native
                // call throws; a null handle leaves the result NOT_CONNECTED.
                Long valueOf = gateway.acquireHandle(null);
                ShortcutSendResult result = ShortcutSendResult.NOT_CONNECTED;
                if (valueOf != null) {
                    long longValue = valueOf.longValue();
                    try {
                        if (RdpNative.isConnected(longValue)) {
                            result = RdpNative.sendSecureAttention(longValue)
                                    ? ShortcutSendResult.QUEUED
                                    : ShortcutSendResult.FAILED;
                        }
                    } finally {
                        gateway.releaseHandle();
                    }
                }
                dialog.reportSendResult("Ctrl + Alt + Delete", result);
                break;
        }
    }
}
