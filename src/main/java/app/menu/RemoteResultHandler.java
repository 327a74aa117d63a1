package app.menu;

import android.os.SystemClock;

import app.result.Result;
import app.update.verify.UpdateHelper;
import com.cyvevel.rdpwatch.RdpActivity;
import callback.ButtonLayoutState;

import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Callbacks bound to RdpActivity. Kind 1 handles a consent Result, and other kinds only re-check
 * the public RDP feature gate. The two-argument form stores the floating action button position.
 */
public final class RemoteResultHandler implements ButtonLayoutState, Function1 {
    public final int kind;

    public final RdpActivity activity;

    public RemoteResultHandler(final RdpActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke(final Object o) {
        switch (this.kind) {
            case 1: {
                final RdpActivity videoProbeActivity = this.activity;
                final Result result = (Result) o;
                // Results that arrive while the activity is not resumed are ignored.
                if (videoProbeActivity.resumed) {
                    final Object value = result.value;
                    // On success, record the consent time. Then close the session if the public
                    // RDP rule is now disabled.
                    if (Result.exceptionOrNull(value) == null) {
                        final JSONObject jsonObject = (JSONObject) value;
                        UpdateHelper.consentCheckedAt = SystemClock.elapsedRealtime();
                        final RemoteFeaturePolicy gate = FeatureGate.gate;
                        final ClientType public_REMOTE = ClientType.PUBLIC_RDP;
                        if (!FeatureGate.gate.getRule(public_REMOTE).enabled) {
                            final RdpActivity videoCallActivity = videoProbeActivity;
                            videoCallActivity.resetToConnection();
                            FeatureGate.checkEnabled(videoCallActivity, public_REMOTE, true);
                        }
                    }
                    else if (!UpdateHelper.hasValidConsent(videoProbeActivity)) {
                        final RdpActivity key = videoProbeActivity;
                        key.resetToConnection();
                        key.finish();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                final RdpActivity videoProbeActivity2 = this.activity;
                final Result result2 = (Result) o;
                if (videoProbeActivity2.resumed) {
                    final RemoteFeaturePolicy gate2 = FeatureGate.gate;
                    final ClientType public_REMOTE2 = ClientType.PUBLIC_RDP;
                    if (!FeatureGate.gate.getRule(public_REMOTE2).enabled) {
                        final RdpActivity videoCallActivity2 = videoProbeActivity2;
                        videoCallActivity2.resetToConnection();
                        FeatureGate.checkEnabled(videoCallActivity2, public_REMOTE2, true);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        // Both arguments arrive boxed as Float, so a null would throw on unboxing.
        final float floatValue = (float)(Float)o;
        final float floatValue2 = (float)(Float)o2;
        final RdpActivity videoProbeActivity = this.activity;
        videoProbeActivity.floatingActionX = floatValue;
        videoProbeActivity.floatingActionY = floatValue2;
        return Unit.INSTANCE;
    }
}
