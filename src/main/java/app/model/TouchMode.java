package app.model;

/** What one finger does on the desktop: move the view, drag with the button held, or scroll. */
public enum TouchMode {
    POINTER("指针"),
    DRAG("拖动"),
    SCROLL("滚动");

    public static final kotlin.enums.EnumEntries<TouchMode> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public final String label;

    TouchMode(String label) {
        this.label = label;
    }
}
