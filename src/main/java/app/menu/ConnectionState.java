/*
 * Screens the RDP activity moves between; SESSION marks a live remote session.
 */
package app.menu;

public enum ConnectionState {
    CONNECTION, SETTINGS, SESSION;
}
