/*
 * Holds the current remote feature policy and checks one client against it, showing an explanatory
 * dialog when that client is disabled.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;

import app.net.FeaturePolicyParser;
import kotlin.jvm.internal.Intrinsics;

public final class FeatureGate {
    /**
     * It is volatile because other classes replace the whole policy object, as MainCallback does
     * after a failed sync. It starts from the parser's default for null.
     */
    public static volatile RemoteFeaturePolicy gate = FeaturePolicyParser.parse(null);

    public static boolean checkEnabled(Activity activity, ClientType client, boolean finishOnDismiss) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // An enabled rule returns at once with no dialog. Otherwise both dialog listeners receive
        // finishOnDismiss and the activity.
        if (gate.getRule(client).enabled) return true;
        new AlertDialog.Builder(activity).setTitle("暂未开放")
                .setMessage(gate.getRule(client).message)
                .setPositiveButton("知道了", new FinishOnClickListener(finishOnDismiss, activity))
                .setOnCancelListener(new FinishOnCancelListener(finishOnDismiss, activity))
                .show();
        return false;
    }

}
