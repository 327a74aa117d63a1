/*
 * Outcome of one RdpSession.sendShortcut call, in three possible states.
 */
package app.session;

public enum ShortcutSendResult {
	QUEUED,
	NOT_CONNECTED,
	FAILED;

	private ShortcutSendResult() {
	}
}
