package app.ui;

import app.result.Result;
import kotlin.jvm.functions.Function1;

/**
 * Hands a background result to its callback on the main thread, boxed as the Result every
 * callback reads (kinds 7 and 8). Kind 0 hands the update screen its verification outcome.
 */
public final class UiActionTask implements Runnable {
    public final Object target;
    public final Object value;
    public final int kind;

    public UiActionTask(Object target, Object value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            ((com.cyvevel.oww.update.AppUpdateActivity) this.target).onVerified((Exception) this.value);
            return;
        }
        ((Function1) this.target).invoke(new Result(this.value));
    }
}
