/*
 * Closes the account-link screen with a cancelled result, so the app that asked for the link never
 * gets an approval from here.
 */
package app.auth.ui;

import android.app.Activity;

import com.cyvevel.rdpwatch.auth.AccountLinkActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** "登录其他账号" (kind 0) and "返回" (kind 1): the other app gets no sign-in from here. */
public final class AccountLinkDismissAction implements Function0 {
    public final AccountLinkActivity activity;
    public final int kind;

    public AccountLinkDismissAction(AccountLinkActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * The kind is not read here: every instance sets RESULT_CANCELED and then finishes the
     * activity.
     */
    @Override
    public final Object invoke() {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
