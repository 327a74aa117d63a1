/*
 * Turns the Result of an account operation into what AuthActivity shows next. The error is taken
 * out of the Result before anything else. Nothing happens when the activity is finishing or
 * destroyed, because the work may complete after the screen has gone. Kind 0 handles sign-out,
 * kind 1 handles sign-in or registration, and every higher kind takes the one-click branch.
 */
package app.auth.ui;

import app.result.Result;
import com.cyvevel.rdpwatch.auth.AuthActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Results for the account screens: kind 0 the sign-out, kind 1 a sign-in or registration (the
 * session is already stored), kind 2 a one-click ticket, handed to the other app.
 */
public final class AuthResultHandler implements Function1 {
    public final AuthActivity activity;
    public final int kind;

    public AuthResultHandler(AuthActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        Object result = ((Result) value).value;
        Throwable error = Result.exceptionOrNull(result);
        // A late result for a closed screen is dropped, so no page switch or message touches a
        // dead activity.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        switch (this.kind) {
            case 0:
                // Sign-out always ends on the account page. The only difference is whether the
                // page carries the signed-out notice or the error text.
                this.activity.showAccountPage(error == null ? "已退出登录" : AuthActivity.errorMessage(error));
                break;
            case 1:
                if (error == null) {
                    this.activity.finish();
                } else {
                    this.activity.showMessage(AuthActivity.errorMessage(error), AuthActivity.errorColor);
                }
                break;
            default:
                if (error == null) {
                    // On success the Result value is the ticket string handed to openLinkApp. On
                    // failure the account page opens with a notice that one-click sign-in is
                    // unavailable.
                    this.activity.openLinkApp((String) result);
                } else {
                    this.activity.showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
