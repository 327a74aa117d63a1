package app.model;

/** How the remote desktop is encoded; the ordinal picks RdpSession's arguments. */
public enum RenderMode {
    AUTO("自动（GFX）"),
    H264("H.264 优先"),
    BITMAP("兼容位图"),
    REMOTEFX("RemoteFX");

    public static final kotlin.enums.EnumEntries<RenderMode> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    public static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public final String label;

    RenderMode(String label) {
        this.label = label;
    }

    public static kotlin.enums.EnumEntries<RenderMode> getEntries() {
        return ENTRIES;
    }
}
