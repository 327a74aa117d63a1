/*
 * Describes one sendable key combination as an id, a label and an ordered list of key codes, and
 * is compared by value on all three.
 */
package app.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShortcutDefinition {
	public final long shortcutId;
	public final String label;
	public final List virtualKeys;

	/**
	 * Fields are assigned before the checks, yet a blank name or an empty key list still throws
	 * IllegalArgumentException, so no instance with either escapes the constructor.
	 */
	public ShortcutDefinition(long id, String name, List virtualKeys) {
		Intrinsics.checkNotNullParameter(name, "name");
		this.shortcutId = id;
		this.label = name;
		this.virtualKeys = virtualKeys;
		if (StringsKt.isBlank(name)) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		if (virtualKeys.isEmpty()) {
			throw new IllegalArgumentException("Failed requirement.");
		}
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ShortcutDefinition)) {
			return false;
		}
		ShortcutDefinition shortcutDefinition = (ShortcutDefinition) other;
		if (shortcutId != shortcutDefinition.shortcutId) {
			return false;
		}
		if (!Intrinsics.areEqual(label, shortcutDefinition.label)) {
			return false;
		}
		return Intrinsics.areEqual(virtualKeys, shortcutDefinition.virtualKeys);
	}

	@Override
	public final int hashCode() {
		// Combines id, label and keys with multiplier 31, over the same fields equals compares.
		return virtualKeys.hashCode() + ((label.hashCode() + (Long.hashCode(shortcutId) * 31)) * 31);
	}

	@Override
	public final String toString() {
		return "ShortcutDefinition(id=" + shortcutId + ", name=" + label + ", virtualKeys=" + virtualKeys + ")";
	}
}
