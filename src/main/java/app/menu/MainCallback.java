/*
 * Handles three kinds of completion for MainActivity, chosen by mode. Mode 0 receives a
 * CloudPolicy result after sign-in starts, mode 1 loads a bundled license text, and any other mode
 * finishes a feature-policy sync. Mode 0 and the default mode clear their in-progress flag before
 * any other check, so the flag is reset even when the activity is already finishing. In mode 1 the
 * activity field is used only as a Context for asset access.
 */
package app.menu;

import android.content.Context;

import app.auth.ui.CloudPolicy;
import app.result.Result;
import app.update.verify.UpdateHelper;

import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

import app.net.FeaturePolicyParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class MainCallback implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public MainCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object argument) {
        switch(mode) {
            case 0:
                final MainActivity activity = (MainActivity) this.activity;
                Result state = (Result) argument;
                activity.signInStarted = false;
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    final Object value = state.value;
                    final Throwable error = Result.exceptionOrNull(value);
                    if (error == null) {
                        // Only a policy that passes checkAppAvailable leads to the login prompt;
                        // otherwise accountNote keeps its previous value.
                        if (activity.checkAppAvailable((CloudPolicy) value)) {
                            activity.accountNote = "请登录统一账号后连接";
                            activity.maybeStartLogin();
                        }
                    } else {
                        final String message = error.getMessage();
                        // A failure with no message shows an empty note rather than the text null.
                        activity.accountNote = message == null ? "" : message;
                    }
                    // The home page is redrawn only while it is the screen in view, so it picks up
                    // the new accountNote.
                    if (activity.onHomeScreen) activity.showHomePage();
                }
                return Unit.INSTANCE;
            case 1:
                Context context = (Context) this.activity;
                final String assetName = (String) argument;
                try {
                    // Assets are looked up under the licenses folder. For example, assetName a.txt
                    // holding MIT yields a.txt, then a newline, then MIT.
                    final InputStream input = context.getAssets().open("licenses/" + assetName);
                    Intrinsics.checkNotNullExpressionValue(input, "open(...)");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8), 8192);
                    String text;
                    try {
                        text = UpdateHelper.readText(reader);
                    } catch (Throwable e) {
                        // On a read failure the reader is closed through closeFinally with that
                        // error, and the same error is then rethrown.
                        try {
                            throw e;
                        } finally {
                            UpdateHelper.closeFinally(reader, e);
                        }
                    }
                    // The success path closes the reader here, because the catch above handles
                    // only the failing case.
                    reader.close();
                    return assetName + "\n" + text;
                } catch (IOException e) {
                    // invoke declares no checked exceptions, so the IOException is rethrown
                    // unchanged.

                    throw sneakyThrow(e);
                }
            default:
                final MainActivity home = (MainActivity) this.activity;
                state = (Result) argument;
                home.syncPending = false;

                // When the result is a Failure, the gate falls back to
                // FeaturePolicyParser.parse(null).
                if (state.value instanceof Failure) {
                    FeatureGate.gate = FeaturePolicyParser.parse(null);
                }
                // When the current policy disables ANDROID_REMOTE, the running host, if there is
                // one, stops sharing and is given the rule's message.
                if (!FeatureGate.gate.getRule(ClientType.ANDROID_REMOTE).enabled) {
                    RemoteHostService host = RemoteHostService.instance;
                    if (host != null) host.stopSharing(FeatureGate.gate.getRule(ClientType.ANDROID_REMOTE).message);
                }
                return Unit.INSTANCE;
        }
    }

    /** 在不声明受检异常的接口方法中原样抛出异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
