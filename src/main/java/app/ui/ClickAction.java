package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ClickAction
implements View.OnClickListener {
    public final int kind;
    public final Object action;

    /**
     * The argument must be a FunctionReferenceImpl, or the cast throws at construction.
     */
    public ClickAction(Function0 actionCallback) {
        this.kind = 1;
        this.action = (FunctionReferenceImpl)actionCallback;
    }

    public ClickAction(Runnable runnable) {
        this.kind = 0;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        // Each constructor fixes the kind, so kind always matches the stored type: 1 for
        // Function0, 0 for Runnable.
        switch (this.kind) {
            default: {
                ((Function0)this.action).invoke();
                return;
            }
            case 0: 
        }
        ((Runnable)this.action).run();
    }
}
