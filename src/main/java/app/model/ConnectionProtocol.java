package app.model;

/** RDP security layer and the FreeRDP argument that asks for it; plain RDP is refused by validate. */
public enum ConnectionProtocol {
    AUTO("自动（NLA/TLS）", null),
    NLA("NLA", "/sec:nla"),
    TLS("TLS", "/sec:tls"),
    RDP("RDP", "/sec:rdp");

    public static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public final String label;
    public final String argument;

    ConnectionProtocol(String label, String argument) {
        this.label = label;
        this.argument = argument;
    }

    public static kotlin.enums.EnumEntries<ConnectionProtocol> getEntries() {
        return kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
}
