/*
 * A fixture shared by the Android remote tests: one signed-in account whose server has the
 * android_remote feature on, plus a phone host and a watch viewer. The constructor runs the policy
 * dispatch itself, so the app's own gate agrees with the server before any page opens. share()
 * starts a host service directly and waits for its pairing code. view() acts as the watch, picking
 * the phone from the device list, and must only be called once host is set, either by share() or
 * by a test.
 */
package com.cyvevel.rdpwatch.androidremote;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.runUntil;
import static com.cyvevel.rdpwatch.AppHarness.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import com.cyvevel.rdpwatch.AppHarness;

import app.auth.ui.SessionRepository;
import app.menu.DispatchTask;

/** A signed-in account whose server allows Android remote, a sharing phone and a watch viewing it. */
final class RemotePair {
    final AppHarness app = new AppHarness();
    RemoteHostService host;
    AndroidRemoteActivity viewer;

    RemotePair() throws Exception {
        // Policy agreement comes before sign-in.
        app.agreeToPolicy(true);
        app.signIn("phoneowner");
        app.server.setFeature("android_remote", true, "");
        // The app's gate follows the server's policy, as the home loop's sync makes it.
        SessionRepository repository = new SessionRepository(app.context);
        new DispatchTask(repository, new JSONObject().put("op", "policy"), 4).invoke();
        // The repository was only needed for this one dispatch and is shut down here.
        repository.shutdown();
    }

    RemoteHostService share() throws Exception {
        host = Robolectric.setupService(RemoteHostService.class);
        // Passing RESULT_OK straight in skips the page and the capture permission prompt.
        host.startSharing(Activity.RESULT_OK, new Intent());
        runUntil(() -> !host.pairingCode.isEmpty());
        return host;
    }

    /** The watch opens the device list and taps the phone; returns once frames arrive. */
    AndroidRemoteActivity view() throws Exception {
        viewer = Robolectric.buildActivity(AndroidRemoteActivity.class).setup().get();
        // "robolectric" is the device model name Robolectric reports, so it is the phone's entry
        // in the list.
        runUntil(() -> texts(viewer).contains("robolectric"));
        click(viewer, "robolectric");
        // Returns only when the watch has a frame size and the phone reports sharing active.
        runUntil(() -> viewer.videoWidth > 0 && host.sharingActive);
        return viewer;
    }
}
