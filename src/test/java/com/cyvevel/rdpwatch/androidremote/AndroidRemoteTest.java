package com.cyvevel.rdpwatch.androidremote;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.runUntil;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.cyvevel.rdpwatch.AppHarness;

import app.auth.ui.SessionRepository;
import app.menu.DispatchTask;

/** Jobs 20–23: a phone shares its screen, the watch finds it, views it and sends input. */
@RunWith(RobolectricTestRunner.class)
public class AndroidRemoteTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.agreeToPolicy(true);
        app.signIn("phoneowner");
        app.server.setFeature("android_remote", true, "");
        // The app's gate follows the server's policy, as the home loop's sync makes it.
        SessionRepository repository = new SessionRepository(app.context);
        new DispatchTask(repository, new JSONObject().put("op", "policy"), 4).a();
        repository.shutdown();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    @Test
    public void explore() throws Exception {
        RemoteHostService host = Robolectric.setupService(RemoteHostService.class);
        host.startSharing(Activity.RESULT_OK, new Intent());
        runUntil(() -> !host.pairingCode.isEmpty());
        System.out.println("CODE " + host.pairingCode + " status " + host.status);
        AndroidRemoteActivity viewer = Robolectric.buildActivity(AndroidRemoteActivity.class).setup().get();
        runUntil(() -> texts(viewer).contains("robolectric"));
        click(viewer, "robolectric");
        runUntil(() -> viewer.videoWidth > 0);
        System.out.println("VIDEO " + viewer.videoWidth + "x" + viewer.videoHeight + " host " + host.status);
        AndroidRemoteActivity.sendPointerEvent(viewer, "tap", new core.LoginResult(0.5F, 0.5F));
        runUntil(() -> !shadowOf(host).getGesturesDispatched().isEmpty());
        System.out.println("GESTURES " + shadowOf(host).getGesturesDispatched().size());
    }
}
