/*
 * Holds a map from ClientType to RemoteFeatureRule. Lookup, equality, hashing and the string form
 * all delegate to that map.
 */
package app.menu;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public final class RemoteFeaturePolicy {
    public final LinkedHashMap rules;

    public RemoteFeaturePolicy(final LinkedHashMap rules) {
        this.rules = rules;
    }

    /**
     * A key that is present but maps to null returns null, and only an absent key throws
     * NoSuchElementException. containsKey is consulted only after get returns null, so an ordinary
     * hit costs one lookup.
     */
    public final RemoteFeatureRule getRule(final ClientType key) {
        final LinkedHashMap rules = this.rules;
        final Object value = rules.get(key);
        if (value != null || rules.containsKey(key)) {
            return (RemoteFeatureRule)value;
        }
        throw new NoSuchElementException("Key " + key + " is missing in the map.");
    }

    @Override
    public final boolean equals(final Object o) {
        if (this != o) {
            if (o instanceof RemoteFeaturePolicy) {
                final RemoteFeaturePolicy remoteFeaturePolicy = (RemoteFeaturePolicy)o;
                if (this.rules.equals(remoteFeaturePolicy.rules)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.rules.hashCode();
    }

    @Override
    public final String toString() {
        return "RemoteFeaturePolicy(rules=" + this.rules + ")";
    }
}
