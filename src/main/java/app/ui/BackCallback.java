/*
 * Back-gesture handler for the update screen: a forced update finishes this activity and those
 * below it sharing its affinity, otherwise back just dismisses the update prompt.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class BackCallback
implements OnBackInvokedCallback {
    public final AppUpdateActivity activity;

    public BackCallback(AppUpdateActivity appUpdateActivity) {
        this.activity = appUpdateActivity;
    }

    @Override
    public final void onBackInvoked() {
        AppUpdateActivity appUpdateActivity = this.activity;
        if (appUpdateActivity.forceUpdate) {
            appUpdateActivity.finishAffinity();
            return;
        }
        appUpdateActivity.dismiss();
    }
}
