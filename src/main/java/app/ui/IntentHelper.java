/*
 * Wrappers for Android 13 APIs: reading the Intent extra named grant as a typed Parcelable, and
 * registering a back callback at default priority 0.
 */
package app.ui;

import android.content.Intent;
import android.window.OnBackInvokedDispatcher;

public abstract class IntentHelper {
    public static Object getGrantExtra(Intent intent) {
        return intent.getParcelableExtra("grant", Intent.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackCallback backCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, backCallback);
    }
}
