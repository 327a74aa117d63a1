/*
 * Receives either the outcome of an account-link approval or a text to show. For kind 0, a
 * successful Result returns RESULT_OK and closes the link screen. A failed Result writes the error
 * text into the screen, shows it, and restores the primary button so the user can try again. Kind
 * 1 treats the target as a Context and the value as the message.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.result.Result;
import com.cyvevel.rdpwatch.auth.AccountLinkActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 0 takes the approval result on AccountLinkActivity; kind 1 shows a short message on the
 * given context.
 */
public final class AccountLinkResultHandler implements Function1 {
    public final Object target;
    public final int kind;

    public AccountLinkResultHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        if (this.kind == 1) {
            Toast.makeText((Context) this.target, (String) value, Toast.LENGTH_SHORT).show();
            return Unit.INSTANCE;
        }
        // Every kind other than 1 reaches this line, so the target must then be an
        // AccountLinkActivity and the value a Result.
        AccountLinkActivity activity = (AccountLinkActivity) this.target;
        Throwable error = Result.exceptionOrNull(((Result) value).value);
        if (error == null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            activity.errorView.setText(AuthActivity.errorMessage(error));
            activity.errorView.setVisibility(View.VISIBLE);
            // The button goes back to enabled, full opacity and its one-click label, undoing the
            // busy state of the failed attempt.
            activity.primaryButton.setEnabled(true);
            activity.primaryButton.setAlpha(1.0F);
            activity.primaryButton.setText("一键登录");
        }
        return Unit.INSTANCE;
    }
}
