/*
 * Maps a button kind to the matching AuthActivity call, so one Function0 class serves every button
 * of the account screens.
 */
package app.auth.ui;

import com.cyvevel.rdpwatch.auth.AuthActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A button of the account screens: 1 sign in, 2 the register page, 3 sign out, 4 one-click sign-in,
 * 5 send the e-mail code, 6 register, 10 a new QR code, 11 back to the account page.
 */
public final class AuthScreenAction implements Function0 {
    public final AuthActivity activity;
    public final int kind;

    public AuthScreenAction(AuthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Each case only forwards the call. The activity does the actual work and any page change.
        switch (this.kind) {
            case 1:
                this.activity.signIn();
                break;
            case 2:
                this.activity.showRegisterPage();
                break;
            case 3:
                this.activity.signOut();
                break;
            case 4:
                this.activity.startOneClick();
                break;
            case 5:
                this.activity.sendEmailCode();
                break;
            case 6:
                this.activity.register();
                break;
            case 10:
                this.activity.showQrPage();
                break;
            // Kind 11 lands here, as does every kind not listed, including 7 to 9. Each of them
            // returns to the account page with no message.
            default:
                this.activity.showAccountPage(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
