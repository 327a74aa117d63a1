package app.menu;

/** What the settings screen runs once it has saved: back to the connection form. */
public interface RdpActions {
    void execute();
}
