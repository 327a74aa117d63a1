/*
 * Gives every subclass the same back-key long-press shortcut, and other key codes keep the
 * platform's default handling.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyvevel.rdpwatch.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseActivity extends Activity {
    /** 长按返回键回到主页。 */
    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyLongPress(keyCode, event);
        }
        // CLEAR_TOP brings an existing MainActivity forward by removing the activities above it,
        // and finish() closes this one as well.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

}
