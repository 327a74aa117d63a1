/*
 * Pairs a kind code with a peer session, so a later action can tell which session and which
 * operation it concerns.
 */
package actions;

import app.call.PeerSession;

/** What a peer session keeps about itself for later actions; kind 4 is the one it builds. */
public final class SessionAction {
    public final int kind;
    public final PeerSession session;

    public SessionAction(int kind, PeerSession session) {
        this.kind = kind;
        this.session = session;
    }
}
