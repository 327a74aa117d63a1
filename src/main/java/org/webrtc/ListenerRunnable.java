/*
 * Runs a job and hands its outcome to a callback through the Handler stored in the repository's
 * keyboardDraftStore field. The outcome is a Kotlin Result in raw form: the plain return value on
 * success or a Failure wrapping the throwable.
 */
package org.webrtc;

import android.os.Handler;

import app.net.ApiClient;

import kotlin.Result.Failure;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.ui.UiActionTask;

import app.auth.ui.AuthResultHandler;
import app.auth.ui.AuthSession;
import app.auth.ui.SessionRepository;

import kotlin.Unit;

public final class ListenerRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Kind 3 expects (SessionRepository, AuthSession, AuthResultHandler); every other kind expects
     * (Function0, SessionRepository, Function1).
     */
    public ListenerRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Any kind other than 3 takes this path.
            default: {
                Function0 action = (Function0)this.target;
                SessionRepository repository = (SessionRepository)this.first;
                Function1 callback = (Function1)this.second;
                Object result;
                try {
                    result = action.invoke();
                }
                catch (Throwable th) {
                    // Catching Throwable means the callback is posted whether the action returns
                    // or throws.
                    result = new Failure(th);
                }
                ((Handler)repository.keyboardDraftStore).post(new UiActionTask(callback, result, 8));
                return;
            }
            case 3: {
                SessionRepository repository = (SessionRepository)this.target;
                AuthSession session = (AuthSession)this.first;
                AuthResultHandler resultHandler = (AuthResultHandler)this.second;
                Object result;
                // The token is sent through the ApiClient in preferences, and the finally block
                // clears the session in passwordStore whether or not that call succeeds, before
                // the result is posted.
                try {
                    ApiClient client = (ApiClient)repository.preferences;
                    JSONObject payload = new JSONObject().put("access_token", session.accessToken);
                    Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
                    // Success carries Unit, since only completion matters.
                    client.save(9, payload);
                    result = Unit.INSTANCE;
                }
                catch (Throwable th) {
                    result = new Failure(th);
                }
                finally {
                    ((ApiClient)repository.passwordStore).clearSession();
                }
                ((Handler)repository.keyboardDraftStore).post(new UiActionTask(resultHandler, result, 7));
                return;
            }
        }
    }
}
