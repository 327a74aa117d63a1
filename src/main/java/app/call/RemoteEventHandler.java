/*
 * Receives the viewer's callbacks and moves UI work to the main thread. Kinds 1 and 2, and the
 * default (kind 5 or any unlisted kind), post to runOnUiThread. Kind 4 unwraps a Result and calls
 * showDevices directly on the calling thread. The two-argument invoke stores the floating button's
 * position as the last touch point.
 */
package app.call;

import android.widget.Toast;

import app.result.Result;
import kotlin.jvm.functions.Function1;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.VideoTrack;

import com.cyvevel.rdpwatch.androidremote.AndroidRemoteActivity;

/**
 * The viewer's callbacks, which arrive off the UI thread: 1 a connection status, 2 the host's video
 * track, 3 the floating button's new position, 4 the device list, 5 a signaling error.
 */
public final class RemoteEventHandler implements Function1, callback.ButtonLayoutState {
    public final AndroidRemoteActivity activity;
    public final int kind;

    public RemoteEventHandler(AndroidRemoteActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        AndroidRemoteActivity activity = this.activity;
        switch (this.kind) {
            case 1:
                activity.runOnUiThread(() -> {
                    if (activity.statusText != null) {
                        activity.statusText.setText((String) value);
                    }
                });
                break;
            case 2:
                activity.runOnUiThread(() -> {
                    // The track gets the sink only if frameSink exists when this task runs.
                    if (activity.frameSink != null) {
                        ((VideoTrack) value).addSink(activity.frameSink);
                    }
                });
                break;
            case 4: {
                Throwable error = Result.exceptionOrNull(((Result) value).value);
                // On success the list is the reply's devices array, or null when that array is
                // missing. On failure the list is null and the error's message is passed instead.
                JSONArray devices = error == null ? ((JSONObject) ((Result) value).value).optJSONArray("devices") : null;
                activity.showDevices(devices, error == null ? null : error.getMessage());
                break;
            }
            default:
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, (String) value, Toast.LENGTH_LONG).show();
                    // A signaling error ends the session: the message is shown as a long toast,
                    // and then disconnect() is called.
                    activity.disconnect();
                });
                break;
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object x, Object y) {
        // The casts unbox Float values, so a null coordinate throws NullPointerException.
        this.activity.lastTouchX = (Float) x;
        this.activity.lastTouchY = (Float) y;
        return kotlin.Unit.INSTANCE;
    }
}
