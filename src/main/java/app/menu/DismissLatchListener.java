/*
 * On dismissal, this detaches the dialog from the activity's connectionPanel and, if no answer has
 * been recorded yet, stores 0 and releases the latch.
 */
package app.menu;

import android.content.DialogInterface;

import app.keyboard.RemoteActionDialog;
import com.cyvevel.rdpwatch.RdpActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class DismissLatchListener implements DialogInterface.OnDismissListener {
    public final RdpActivity activity;
    public final RemoteActionDialog dialog;
    public final CountDownLatch latch;
    public final AtomicInteger result;

    public DismissLatchListener(final RdpActivity activity, final RemoteActionDialog dialog, final CountDownLatch latch, final AtomicInteger result) {
        this.activity = activity;
        this.dialog = dialog;
        this.latch = latch;
        this.result = result;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        // This is an identity check: a panel that has meanwhile replaced this dialog stays in
        // place.
        if (this.activity.connectionPanel == this.dialog) {
            this.activity.connectionPanel = null;
        }
        // Dismissed without a choice: treat as rejected
        if (this.latch.getCount() > 0L) {
            this.result.set(0);
            this.latch.countDown();
        }
    }
}
