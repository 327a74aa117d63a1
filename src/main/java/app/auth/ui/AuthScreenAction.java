package app.auth.ui;

import com.cyvevel.rdpwatch.auth.AuthActivity;

/** A button of the account screens: kind 10 asks for a new QR code, kind 11 goes back to the account page. */
public final class AuthScreenAction implements f0.a_2 {
    public final AuthActivity activity;
    public final int kind;

    public AuthScreenAction(AuthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object a() {
        if (this.kind == 10) {
            this.activity.showQrPage();
        } else {
            this.activity.showAccountPage(null);
        }
        return x.f_2.c;
    }
}
