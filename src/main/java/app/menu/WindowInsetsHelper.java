package app.menu;

import android.view.Window;
import android.view.WindowInsetsController;

/** The API 30 window calls, kept apart so older devices never load them. */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSwipeRevealBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
