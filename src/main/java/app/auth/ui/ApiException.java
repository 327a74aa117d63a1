/*
 * Exception for a failed API call that carries an error code, a message, a retry flag and an
 * optional JSON payload. getMessage returns the stored message field.
 */
package app.auth.ui;

import org.json.JSONObject;

public final class ApiException extends Exception {
    public final String code;
    public final String message;
    public final boolean retryable;
    public final JSONObject payload;

    // Bits in defaultsMask mark arguments that fall back to their default (null)
    public ApiException(String code, String message, boolean retryable, JSONObject payload, Exception cause, int defaultsMask) {
        super(message, (defaultsMask & 32) != 0 ? null : cause);
        // Bit 16 drops the payload in the same way that bit 32 drops the cause, so a mask of 48
        // clears both.
        payload = (defaultsMask & 16) != 0 ? null : payload;
        this.code = code;
        this.message = message;
        this.retryable = retryable;
        this.payload = payload;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }
}
