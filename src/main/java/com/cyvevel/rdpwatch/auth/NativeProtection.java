/*
 * Wraps an optional native version comparer behind a lazily loaded, self-tested library. The first
 * call to getAvailable, from prewarm or compareVersions, loads the library once and checks two
 * known comparisons. compareVersions then returns the native result. It returns null when either
 * array has more than 32 components, when the library is unusable, when the native call throws, or
 * on the main thread before prewarm, so callers must treat null as no answer.
 */
package com.cyvevel.rdpwatch.auth;

import android.os.Looper;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class NativeProtection {

    private static final String TAG = "RdpProtection";

    private static final int MAX_VERSION_COMPONENTS = 32;

    public static final NativeProtection INSTANCE = new NativeProtection();

    // Loads and self-tests the native library once, on first use.
    private static final Lazy available = LazyKt.lazy(NativeProtection::checkAvailability);

    /**
     * Volatile so a prewarm on one thread is seen by compareVersions on another.
     */
    private static volatile boolean prewarmed = false;

    private static native int nativeCompareVersions(int[] left, int[] right);

    private NativeProtection() {
    }

    private boolean getAvailable() {
        return (Boolean) available.getValue();
    }

    public Integer compareVersions(int[] left, int[] right) {
        Integer result = null;
        if (left.length > MAX_VERSION_COMPONENTS || right.length > MAX_VERSION_COMPONENTS) {
            return result;
        }
        // On the main thread the native path is used only after prewarm().
        if ((prewarmed || Looper.myLooper() != Looper.getMainLooper()) && getAvailable()) {
            try {
                result = nativeCompareVersions(left, right);
            } catch (Throwable e) {
                result = null;
            }
        }
        return result;
    }

    public void prewarm() {
        getAvailable();
        prewarmed = true;
    }

    private static boolean checkAvailability() {
        Boolean loaded;
        try {
            System.loadLibrary("rdpguard");
            // Accepts the library only if it orders 1.2.3 before 1.2.4 and 2 after 1, returning
            // exactly -1 and 1.
            loaded = nativeCompareVersions(
                    new int[]{1, 2, 3},
                    new int[]{1, 2, 4}
            ) == -1
                    && nativeCompareVersions(
                    new int[]{2},
                    new int[]{1}
            ) == 1;
        } catch (Throwable e) {
            loaded = Boolean.FALSE;
        }
        Log.w(TAG, loaded.booleanValue() ? "ARMv7 version VM ready" : "ARMv7 version VM unavailable; using Kotlin fallback");
        return loaded.booleanValue();
    }
}
