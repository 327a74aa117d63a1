/*
 * A dialog cancel listener that finishes the given activity only when it was built with finish set
 * to true; otherwise cancelling leaves the activity running.
 */
package app.menu;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    public final boolean finish;
    public final Activity activity;

    public FinishOnCancelListener(final boolean finish, final Activity activity) {
        this.finish = finish;
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.finish) {
            this.activity.finish();
        }
    }
}
