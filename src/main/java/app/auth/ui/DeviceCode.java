/*
 * Holds one QR sign-in ticket. The ticket is what later polls refer to. The complete verification
 * URI is drawn as the code, and userCode is the text shown beside it. pollIntervalSeconds sets the
 * first spacing between polls.
 */
package app.auth.ui;

/** A QR sign-in ticket: the code to draw, the code to show, and how often to ask about it. */
public final class DeviceCode {
    public final String ticket;
    public final String userCode;
    public final String verificationUriComplete;
    public final int pollIntervalSeconds;

    public DeviceCode(String ticket, String userCode, String verificationUriComplete, int pollIntervalSeconds) {
        this.ticket = ticket;
        this.userCode = userCode;
        this.verificationUriComplete = verificationUriComplete;
        this.pollIntervalSeconds = pollIntervalSeconds;
    }
}
