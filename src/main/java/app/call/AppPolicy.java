/*
 * Mutable pair of long-edge sizes in pixels. Nothing here checks the values.
 */
package app.call;

/** The video size limits of a session: the edge the viewer wants and the one last asked for. */
public final class AppPolicy {
    public int targetEdge;
    public int requestedEdge;
}
