/*
 * Value type pairing a display label with a virtual key code; two options are equal only when both
 * label and code match.
 */
package app.keyboard;

import kotlin.jvm.internal.Intrinsics;

public class KeyOption {
    public final String label;
    public final int virtualKey;

    public KeyOption(String label, int virtualKey) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.label = label;
        this.virtualKey = virtualKey;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeyOption)) {
            return false;
        }
        KeyOption that = (KeyOption) other;
        if (!Intrinsics.areEqual(label, that.label)) {
            return false;
        }
        return virtualKey == that.virtualKey;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal options hash alike: label hash h and code k
        // give h * 31 + k.
        return Integer.hashCode(virtualKey) + (label.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "KeyOption(label=" + label + ", virtualKey=" + virtualKey + ")";
    }
}
