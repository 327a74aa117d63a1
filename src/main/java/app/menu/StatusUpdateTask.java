package app.menu;

import android.widget.Toast;

import com.cyvevel.rdpwatch.RdpActivity;

/**
 * A session report on the UI thread: 0 an error (back to the form), 1 the remote clipboard's text,
 * 2 a status, 3 the connection's details.
 */
public final class StatusUpdateTask implements Runnable {
    public final RdpActivity activity;
    public final String message;
    public final int kind;

    public StatusUpdateTask(RdpActivity activity, String message, int kind) {
        this.activity = activity;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.activity.destroyed || this.activity.state != ConnectionState.SESSION) {
            return;
        }
        if (this.kind == 0) {
            // Nothing else closes a failed session, so the form comes back here.
            this.activity.resetToConnection();
            Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
            return;
        }
        this.activity.showHint(this.kind == 1 ? "远程剪贴板：" + this.message : this.message);
    }
}
