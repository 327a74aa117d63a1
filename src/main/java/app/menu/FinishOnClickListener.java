/*
 * A dialog button listener that finishes the given activity only when it was built with finish set
 * to true; the clicked button index is ignored.
 */
package app.menu;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final boolean finish;
    public final Activity activity;

    public FinishOnClickListener(final boolean finish, final Activity activity) {
        this.finish = finish;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        if (this.finish) {
            this.activity.finish();
        }
    }
}
