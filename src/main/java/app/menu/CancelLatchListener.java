/*
 * When a dialog is cancelled, this stores 0 in the shared counter and releases one count of the
 * latch. A thread waiting on that latch then wakes and reads a rejection.
 */
package app.menu;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class CancelLatchListener implements DialogInterface.OnCancelListener {
    public final AtomicInteger counter;
    public final CountDownLatch latch;

    public CancelLatchListener(final AtomicInteger counter, final CountDownLatch latch) {
        this.counter = counter;
        this.latch = latch;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        this.counter.set(0);
        this.latch.countDown();
    }
}
