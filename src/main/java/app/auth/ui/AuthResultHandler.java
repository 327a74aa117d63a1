package app.auth.ui;

import com.cyvevel.rdpwatch.auth.AuthActivity;

/** The sign-out result: the account page again, with the error when the server refused. */
public final class AuthResultHandler implements f0.l_2 {
    public final AuthActivity activity;
    public final int kind;

    public AuthResultHandler(AuthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object c(Object value) {
        Throwable error = x.d_2.a(((x.d_2) value).a);
        if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.activity.showAccountPage(error == null ? "已退出登录" : AuthActivity.errorMessage(error));
        }
        return x.f_2.c;
    }
}
