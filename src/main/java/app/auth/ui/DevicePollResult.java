/*
 * Holds one poll answer: the status string as sent, and the interval in seconds before the next
 * poll.
 */
package app.auth.ui;

/** One answer of a ticket poll: pending, authenticated, expired, failed, consumed or cancelled. */
public final class DevicePollResult {
    public final String status;
    public final int pollIntervalSeconds;

    public DevicePollResult(String status, int pollIntervalSeconds) {
        this.status = status;
        this.pollIntervalSeconds = pollIntervalSeconds;
    }
}
