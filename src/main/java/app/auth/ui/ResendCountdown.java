/*
 * Each run updates the resend button once and then reposts itself on the activity's handler. This
 * repeats until the deadline, given in uptime milliseconds, has passed; at that point the button
 * is re-enabled with its send label.
 */
package app.auth.ui;

import android.os.SystemClock;
import android.widget.TextView;

import com.cyvevel.rdpwatch.auth.AuthActivity;

/** Counts the resend button down once a second until another code may be sent. */
public final class ResendCountdown implements Runnable {
    public final AuthActivity activity;
    public final long untilUptimeMs;
    public final TextView button;

    public ResendCountdown(AuthActivity activity, long untilUptimeMs, TextView button) {
        this.activity = activity;
        this.untilUptimeMs = untilUptimeMs;
        this.button = button;
    }

    @Override
    public final void run() {
        long left = this.untilUptimeMs - SystemClock.uptimeMillis();
        if (left <= 0L) {
            this.button.setEnabled(true);
            this.button.setAlpha(1.0F);
            this.button.setText("发送验证码");
            return;
        }
        this.button.setEnabled(false);
        this.button.setAlpha(0.55F);
        // Seconds are rounded up, so 1500 ms left shows 2 and 1000 ms shows 1. The label therefore
        // never reads 0 while the button is disabled.
        this.button.setText("重新发送（" + (left + 999L) / 1000L + "秒）");
        // The post is tagged with statusToken, so pending ticks can be removed by that token. The
        // delay is one second at most, or the exact remainder when less is left, so the last tick
        // lands on the deadline.
        this.activity.handler.postAtTime(this, AuthActivity.statusToken, SystemClock.uptimeMillis() + Math.min(left, 1000L));
    }
}
