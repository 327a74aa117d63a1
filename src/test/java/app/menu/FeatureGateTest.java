/*
 * Checks FeaturePolicyParser's defaults and merging, and FeatureGate.checkEnabled's dialog and
 * whether dismissing it finishes the calling activity.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.net.FeaturePolicyParser;

/** The cloud feature policy and the gate dialog every remote feature passes. */
@RunWith(RobolectricTestRunner.class)
public class FeatureGateTest {
    @Test
    public void defaultsOpenOnlyPublicRdpAndParsingKeepsDefaultsForMissingTypes() throws Exception {
        // Null input gives the built-in policy: only public RDP is open, and each closed type
        // carries its own message.
        RemoteFeaturePolicy defaults = FeaturePolicyParser.parse(null);
        assertTrue(defaults.getRule(ClientType.PUBLIC_RDP).enabled);
        assertEquals(new RemoteFeatureRule("安卓手机远控暂未开放", false), defaults.getRule(ClientType.ANDROID_REMOTE));
        assertEquals(new RemoteFeatureRule("用户电脑远控暂未开放", false), defaults.getRule(ClientType.USER_PC_REMOTE));
        // Only the types present in the JSON override; a type left out keeps its default rule, and
        // a given message replaces the default one.
        RemoteFeaturePolicy parsed = FeaturePolicyParser.parse(new JSONObject(
                "{\"android_remote\":{\"enabled\":true},\"public_rdp\":{\"enabled\":false,\"message\":\"维护中\"}}"));
        assertTrue(parsed.getRule(ClientType.ANDROID_REMOTE).enabled);
        assertEquals(new RemoteFeatureRule("维护中", false), parsed.getRule(ClientType.PUBLIC_RDP));
        assertEquals(defaults.getRule(ClientType.USER_PC_REMOTE), parsed.getRule(ClientType.USER_PC_REMOTE));
    }

    @Test
    public void aClosedFeatureShowsItsMessageAndMayCloseTheScreen() {
        // FeatureGate.gate is static and shared across tests, so it is reset to the defaults
        // first.
        FeatureGate.gate = FeaturePolicyParser.parse(null);
        Activity kept = Robolectric.buildActivity(Activity.class).setup().get();
        // An open type returns true; a closed one returns false and shows its message in a dialog.
        assertTrue(FeatureGate.checkEnabled(kept, ClientType.PUBLIC_RDP, true));
        // With false as the last argument, confirming the dialog leaves the activity running.
        assertFalse(FeatureGate.checkEnabled(kept, ClientType.ANDROID_REMOTE, false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(kept.isFinishing());
        Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(FeatureGate.checkEnabled(closed, ClientType.USER_PC_REMOTE, true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("暂未开放", shadowOf(dialog).getTitle().toString());
        // With true, even cancelling the dialog finishes the activity, once the main looper runs
        // the posted work.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
    }
}
