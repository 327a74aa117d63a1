/*
 * Forwards soft-keyboard input straight to the remote session through the RdpView instead of
 * editing local text. Committed text is typed one character at a time, a newline becomes a key 13
 * press and release, deletions become key 8 presses, and raw key events go to the view's handler.
 */
package app.keyboard;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteInputConnection extends BaseInputConnection {
	public final RdpView view;

    public RemoteInputConnection(RdpView rdpView) {
        super(rdpView, false);

        this.view = rdpView;

    }

    @Override
    public final boolean commitText(CharSequence text, int newCursorPosition) {
        if (text != null) {
            for (int index = 0; index < text.length(); ++index) {
                char localChar = text.charAt(index);
				RdpView rdpView = this.view;
				if (localChar == '\n') {
					rdpView.sendKey(13, true);
				} else {
					rdpView.session.typeText(String.valueOf(localChar));
				}
				if (localChar == '\n') {
					rdpView.sendKey(13, false);
				}
            }
        }

        return true;
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // At least one key 8 press is sent: beforeLength 0 still sends one, and 3 sends three.
        int count = beforeLength < 1 ? 1 : beforeLength;

        for (int index = 0; index < count; ++index) {
			RdpView rdpView = this.view;
			rdpView.sendKey(8, true);
			rdpView.sendKey(8, false);
        }

        return true;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent keyEvent) {
        Intrinsics.checkNotNullParameter(keyEvent, "event");
        return this.view.handleKeyEvent(keyEvent);
    }

    @Override
    public final boolean setComposingText(CharSequence text, int newCursorPosition) {
        // Returning true without forwarding means partial compositions never reach the remote
        // session; only committed text does.
        return true;
    }

    @Override
    public final boolean finishComposingText() {
        return true;
    }
}
