/*
 * The server's answer to a registration-code request: the address in masked form, and the wait in
 * seconds before a code may be resent.
 */
package app.auth.ui;

/** Where the registration code went, and how long before another may be sent. */
public final class RegistrationEmailResult {
    public final String maskedEmail;
    public final int retryAfterSeconds;

    public RegistrationEmailResult(String maskedEmail, int retryAfterSeconds) {
        this.maskedEmail = maskedEmail;
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
