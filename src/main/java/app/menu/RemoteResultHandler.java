/*
 * A callback bound to the RDP activity. As a one-argument function, kind 1 handles a Result: on
 * success it records UpdateHelper.consentCheckedAt and then runs the PUBLIC_RDP feature check; on
 * failure it resets and finishes the activity when hasValidConsent is false. Every other kind runs
 * only the PUBLIC_RDP check. As a two-argument function, it stores the floating action button
 * position on the activity.
 */
package app.menu;

import android.os.SystemClock;

import app.result.Result;
import app.update.verify.UpdateHelper;
import com.cyvevel.rdpwatch.RdpActivity;
import callback.ButtonLayoutState;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class RemoteResultHandler implements ButtonLayoutState, Function1 {
    public final int kind;

    public final RdpActivity activity;

    public RemoteResultHandler(final RdpActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke(final Object argument) {
        switch (this.kind) {
            case 1: {
                final RdpActivity activity = this.activity;
                final Result result = (Result) argument;
                // Results that arrive while the activity is not resumed are dropped.
                if (activity.resumed) {
                    final Object value = result.value;
                    // A null exception means the Result succeeded.
                    if (Result.exceptionOrNull(value) == null) {
                        UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                        final ClientType publicRdp = ClientType.PUBLIC_RDP;
                        // If the policy disables PUBLIC_RDP, the activity goes back to the
                        // connection screen before checkEnabled runs.
                        if (!FeatureGate.gate.getRule(publicRdp).enabled) {
                            activity.resetToConnection();
                            FeatureGate.checkEnabled(activity, publicRdp, true);
                        }
                    }
                    else if (!UpdateHelper.hasValidConsent(activity)) {
                        activity.resetToConnection();
                        activity.finish();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                final RdpActivity activity = this.activity;
                if (activity.resumed) {
                    final ClientType publicRdp = ClientType.PUBLIC_RDP;
                    if (!FeatureGate.gate.getRule(publicRdp).enabled) {
                        activity.resetToConnection();
                        FeatureGate.checkEnabled(activity, publicRdp, true);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(final Object x, final Object y) {
        // Both arguments must be Float values, or the casts throw.
        this.activity.floatingActionX = (Float) x;
        this.activity.floatingActionY = (Float) y;

        return Unit.INSTANCE;
    }
}
