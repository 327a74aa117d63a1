/*
 * The three pages AuthActivity can switch between: account, registration and QR sign-in.
 */
package app.auth.ui;

/** The page AuthActivity shows. */
public enum AuthScreen {
    ACCOUNT,
    REGISTER,
    QR
}
