/*
 * Builds, once at class initialization, the fixed list of key combinations the user can send to
 * the remote desktop, each with a numeric id, a display label and the key codes pressed together.
 * The class is abstract and holds only static state, so it serves as a holder and is never
 * instantiated.
 */
package app.model;

import app.update.verify.UpdateHelper;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ShortcutCatalog {
	/**
	 * Read-only list built with CollectionsKt.listOf; ids run 1 to 19 in list order with no
	 * repeats.
	 */
	public static final List SHORTCUTS;

	static {
		// Each key code is boxed once and shared by every entry that uses it; a few codes appear
		// as bare literals in the list instead.
		Integer alt = Integer.valueOf(18);
		Integer tab = Integer.valueOf(9);
		Integer ctrl = Integer.valueOf(17);
		Integer f4 = Integer.valueOf(115);
		Integer keyD = Integer.valueOf(68);
		Integer keyE = Integer.valueOf(69);
		Integer keyR = Integer.valueOf(82);
		Integer keyL = Integer.valueOf(76);
		Integer keyA = Integer.valueOf(65);
		Integer keyC = Integer.valueOf(67);
		Integer keyV = Integer.valueOf(86);
		Integer keyX = Integer.valueOf(88);
		Integer keyZ = Integer.valueOf(90);
		Integer keyS = Integer.valueOf(83);
		Integer keyF = Integer.valueOf(70);
		Integer keyP = Integer.valueOf(80);
		Integer keyN = Integer.valueOf(78);
		Integer keyW = Integer.valueOf(87);
		Integer shift = Integer.valueOf(16);
		Integer delete = Integer.valueOf(46);
		// The ShortcutDefinition constructor rejects a blank label or an empty key list, so a bad
		// entry here throws during static initialization and makes the whole class unusable.
		SHORTCUTS = CollectionsKt.listOf(
				new ShortcutDefinition(1L, "Alt + Tab", CollectionsKt.listOf(alt, tab)),
				new ShortcutDefinition(2L, "Win", UpdateHelper.listOfOne(Integer.valueOf(91))),
				new ShortcutDefinition(3L, "Win + D", CollectionsKt.listOf(91, keyD)),
				new ShortcutDefinition(4L, "Win + E", CollectionsKt.listOf(91, keyE)),
				new ShortcutDefinition(5L, "Win + R", CollectionsKt.listOf(91, keyR)),
				new ShortcutDefinition(6L, "Win + L", CollectionsKt.listOf(91, keyL)),
				new ShortcutDefinition(7L, "Ctrl + A", CollectionsKt.listOf(ctrl, keyA)),
				new ShortcutDefinition(8L, "Ctrl + C", CollectionsKt.listOf(ctrl, keyC)),
				new ShortcutDefinition(9L, "Ctrl + V", CollectionsKt.listOf(ctrl, keyV)),
				new ShortcutDefinition(10L, "Ctrl + X", CollectionsKt.listOf(ctrl, keyX)),
				new ShortcutDefinition(11L, "Ctrl + Z", CollectionsKt.listOf(ctrl, keyZ)),
				new ShortcutDefinition(12L, "Ctrl + S", CollectionsKt.listOf(ctrl, keyS)),
				new ShortcutDefinition(13L, "Ctrl + F", CollectionsKt.listOf(ctrl, keyF)),
				new ShortcutDefinition(14L, "Ctrl + P", CollectionsKt.listOf(ctrl, keyP)),
				new ShortcutDefinition(15L, "Ctrl + N", CollectionsKt.listOf(ctrl, keyN)),
				new ShortcutDefinition(16L, "Ctrl + W", CollectionsKt.listOf(ctrl, keyW)),
				new ShortcutDefinition(17L, "Alt + F4", CollectionsKt.listOf(alt, f4)),
				new ShortcutDefinition(18L, "Ctrl + Shift + Esc", CollectionsKt.listOf(ctrl, shift, 27)),
				new ShortcutDefinition(19L, "Ctrl + Alt + Delete", CollectionsKt.listOf(ctrl, alt, delete)));
	}
}
