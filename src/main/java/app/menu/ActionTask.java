/*
 * Runs one of three deferred UI actions, chosen by mode, and each one posts background work to a
 * SessionRepository together with a result object. The constructor only stores an activity and two
 * untyped values, and invoke casts them according to mode. Callers must therefore pair each mode
 * with the matching activity class and argument types, or a ClassCastException follows. Mode 0
 * requests the feature policy from MainActivity, mode 1 approves an account link, and any other
 * mode submits a ticket from AuthActivity. Each branch returns Unit.INSTANCE, as Function0
 * requires.
 */
package app.menu;

import android.app.Activity;
import android.widget.TextView;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.auth.AccountLinkActivity;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.auth.ui.AccountLinkResultHandler;
import app.auth.ui.AccountLinkTask;
import app.auth.ui.SessionRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTask implements Function0 {
    public final int mode;
    public final Activity activity;
    public final Object first;
    public final Object second;

    public ActionTask(Activity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch(mode) {
            case 0:
                final MainActivity activity = (MainActivity) this.activity;
                final ClientType client = (ClientType) this.first;
                final Function0 next = (Function0) this.second;
                // busy is raised before the request is posted; the ResultCallback created below is
                // the code that sets it back to false.
                activity.busy = true;
                SessionRepository auth = activity.auth;
                // The Kotlin helper throws here, so the else branch runs only when auth is set.
                if (auth == null) Intrinsics.throwUninitializedPropertyAccessException("auth");
                else {
                    JSONObject payload;
                    try {
                        // JSONException is checked, so it is rethrown unchecked to fit invoke().
                        payload = new JSONObject().put("op", "policy");
                    } catch (JSONException e) {
                        throw sneakyThrow(e);
                    }
                    Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
                    // ResultCallback mode 0 receives the client to gate and next, the action to
                    // run if that client turns out to be enabled.
                    ResultCallback callback = new ResultCallback(activity, client, next, 0);
                    DispatchTask task = new DispatchTask(auth, payload, 4);
                    auth.postTask(callback, task);
                }
                return Unit.INSTANCE;
            case 1:
                final AccountLinkActivity accountLink = (AccountLinkActivity) this.activity;
                final String approveCode = (String) this.first;
                final String nonce = (String) second;
                TextView btn = accountLink.primaryButton;
                if (btn == null) Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                else {
                    // Disabling the button and dimming it to 55% alpha stops a second approval tap
                    // while this request is posted.
                    btn.setEnabled(false);
                    btn = accountLink.primaryButton;
                    if (btn == null) Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                    else {
                        btn.setAlpha(0.55f);
                        btn = accountLink.primaryButton;
                        if (btn == null) Intrinsics.throwUninitializedPropertyAccessException("approveButton");
                        else {
                            btn.setText("正在授权…");
                            final SessionRepository repo = accountLink.repository;
                            if (repo == null) Intrinsics.throwUninitializedPropertyAccessException("repository");
                            else {

                                AccountLinkResultHandler result = new AccountLinkResultHandler(accountLink, 0);
                                AccountLinkTask task = new AccountLinkTask(repo, approveCode, nonce, 2);
                                repo.postTask(result, task);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                final AuthActivity authActivity = (AuthActivity) this.activity;
                final String ticket = (String) this.first;
                final Ref.ObjectRef target = (Ref.ObjectRef) this.second;
                final SessionRepository repo = authActivity.repository;
                if (repo == null) Intrinsics.throwUninitializedPropertyAccessException("repository");
                else {

                    // The ObjectRef passed in is handed unchanged to ActivityTask mode 4, the
                    // handler paired with this request.
                    ActivityTask task = new ActivityTask(authActivity, target, 4);
                    // checkNotNullParameter throws a NullPointerException for a null ticket before
                    // any task is built or posted.
                    Intrinsics.checkNotNullParameter(ticket, "ticket");
                    DispatchTask dispatchTask = new DispatchTask(repo, ticket, 5);
                    repo.postTask(task, dispatchTask);
                }
                return Unit.INSTANCE;
        }
    }

    /** 在不声明受检异常的接口方法中原样抛出异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write throw sneakyThrow(e)
        // and satisfy the compiler.
        throw (T) thrown;
    }

}
