/*
 * A value pairing an enabled flag with a message, compared and hashed by both fields.
 */
package app.menu;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteFeatureRule {
    public final boolean enabled;
    public final String message;

    public RemoteFeatureRule(final String message, final boolean enabled) {
        // A null message is rejected here, so message is never null afterwards and hashCode can
        // call it directly.
        Intrinsics.checkNotNullParameter(message, "message");
        this.enabled = enabled;
        this.message = message;
    }

    @Override
    public final boolean equals(final Object o) {
        // The same instance is equal, any other type is unequal, and another rule must match both
        // flag and message.
        if (this != o) {
            if (o instanceof RemoteFeatureRule) {
                final RemoteFeatureRule remoteFeatureRule = (RemoteFeatureRule)o;
                if (this.enabled != remoteFeatureRule.enabled) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.message, remoteFeatureRule.message)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is the message hash plus 31 times the flag hash. Boolean.hashCode gives 1231
        // for true and 1237 for false, so an enabled rule adds 38161.
        return this.message.hashCode() + Boolean.hashCode(this.enabled) * 31;
    }

    @Override
    public final String toString() {
        return "RemoteFeatureRule(enabled=" + this.enabled + ", message=" + this.message + ")";
    }
}
