/*
 * Result handlers for two screens, chosen by mode. Mode 0 completes the feature check that
 * ActionTask mode 0 starts on MainActivity. Any other mode shows the outcome of a registration
 * verification-code request on AuthActivity. The owner and the two untyped values are cast per
 * mode, so each mode needs the matching activity and argument types.
 */
package app.menu;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.TextView;

import app.result.Result;
import app.update.verify.UpdateHelper;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.auth.ui.AuthScreen;
import app.auth.ui.RegistrationEmailResult;
import app.auth.ui.ResendCountdown;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

public final class ResultCallback implements Function1 {
    public final int mode;
    public final BaseActivity owner;
    public final Object first;
    public final Object second;

    public ResultCallback(BaseActivity owner, Object first, Object second, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object argument) {
        switch(mode) {
            case 0:
                final MainActivity activity = (MainActivity) this.owner;
                final ClientType client = (ClientType) this.first;
                final Function0 next = (Function0) this.second;
                Result result = (Result) argument;
                // busy is cleared before the lifecycle check, so it is reset even when the result
                // arrives after the activity has paused or closed.
                activity.busy = false;
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.resumed) {
                    final Object value = result.value;
                    final Throwable error = Result.exceptionOrNull(value);
                    if (error == null) {
                        final JSONObject policy = (JSONObject) value;
                        // The decision comes from FeatureGate's current rule for this client, with
                        // finishOnDismiss set to false. next runs only when the client is enabled.
                        if (FeatureGate.checkEnabled(activity, client, false)) {
                            next.invoke();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle("无法确认功能状态");
                        final String message = error.getMessage();
                        // If the error has no message, a generic network hint is shown instead.
                        builder.setMessage(message == null ? "请检查网络后重试" : message)
                                .setPositiveButton("知道了", null)
                                .show();
                    }
                }
                return Unit.INSTANCE;
            default:
                final AuthActivity auth = (AuthActivity) this.owner;
                final TextView hint = (TextView) this.first;
                final TextView btn = (TextView) this.second;
                final Result state = (Result) argument;
                // Results that arrive after the user has left the registration page are dropped
                // without touching the views.
                if (auth.currentPage == AuthScreen.REGISTER) {
                    final Object value = state.value;
                    // Any value that is not a Failure is treated as a RegistrationEmailResult.
                    if (!(value instanceof Failure)) {
                        final RegistrationEmailResult receipt = (RegistrationEmailResult) value;
                        StringBuilder sb = new StringBuilder();
                        sb.append("验证码已发送至 ");
                        sb.append(receipt.maskedEmail);
                        sb.append("。");
                        hint.setText(sb.toString());
                        hint.setTextColor(AuthActivity.successColor);
                        int seconds = receipt.retryAfterSeconds;
                        // Anything posted to the handler with statusToken is removed before the
                        // new countdown starts.
                        auth.handler.removeCallbacksAndMessages(AuthActivity.statusToken);
                        // The value from clampInt(seconds, 1, 600) is widened to long before it is
                        // multiplied by 1000. For example, 60 gives a deadline 60000 ms after the
                        // current uptime.
                        long until = SystemClock.uptimeMillis() + (long)UpdateHelper.clampInt(seconds, 1, 600) * 1000L;
                        // The countdown is started by calling run directly on the current thread.
                        new ResendCountdown(auth, until, btn).run();
                    }
                    final Throwable error = Result.exceptionOrNull(value);
                    // On failure the send button is re-enabled at full opacity, so another code
                    // can be requested.
                    if (error != null) {
                        btn.setEnabled(true);
                        btn.setAlpha(1.0f);
                        hint.setText(AuthActivity.errorMessage(error));
                        hint.setTextColor(AuthActivity.errorColor);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
