package call;

import android.app.Activity;
import android.content.DialogInterface;

/** A dialog button of an activity; kind 2 is "退出", which closes the activity. */
public final class DialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    public DialogListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.kind == 2) {
            this.activity.finish();
        }
    }
}
