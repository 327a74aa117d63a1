package app.menu;

/** The remote features the cloud policy switches on and off. */
public enum ClientType {
    PUBLIC_RDP,
    ANDROID_REMOTE,
    USER_PC_REMOTE
}
