/*
 * Sets up each test's world and drives screens by their visible text. The constructor resets
 * static app state, installs the AndroidKeyStoreProvider, starts StandInServer and saves its URL
 * as the app's server. agreeToPolicy and signIn then write consent and a session as if done
 * earlier. waitFor and runUntil pump the main looper while background threads finish, and texts,
 * click and find walk the view tree depth-first, looking only at shown TextViews.
 */
package com.cyvevel.rdpwatch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import app.auth.ui.SessionRepository;
import app.menu.FeatureGate;
import app.net.FeaturePolicyParser;
import app.update.verify.UpdateHelper;
import app.net.ApiClient;
import standin.AndroidKeyStoreProvider;
import standin.StandInServer;

/** Starts the stand-ins the way the start example does and drives screens by their texts. */
public final class AppHarness {
    public final StandInServer server = new StandInServer();
    /**
     * The Robolectric application, so every client, repository and activity in a test shares its
     * preferences.
     */
    public final Context context = RuntimeEnvironment.getApplication();

    public AppHarness() throws Exception {
        // A fresh process: the static gate and cloud-check time start from their defaults.
        FeatureGate.gate = FeaturePolicyParser.parse(null);
        UpdateHelper.consentCheckedAt = 0L;
        AndroidKeyStoreProvider.install();
        String url = server.start();
        // commit writes synchronously, so the address is stored before the constructor returns.
        context.getSharedPreferences(ApiClient.SETTINGS, 0).edit().putString("server", url).commit();
    }

    public void agreeToPolicy(boolean tutorialRead) {
        context.getSharedPreferences("store_consent", 0).edit().putString("policy", "2026-10-06")
                .putString("tutorial", tutorialRead ? "2026-10-06" : "").commit();
    }

    /** Registers an account (password "secret-pass") on the stand-in, as another device would. */
    public JSONObject createAccount(String username) throws Exception {
        ApiClient client = new ApiClient((Object) context);
        String email = username + "@mail.example";
        // Request 3 with the email alone comes first, so server.emailCode has a code to return for
        // request 2.
        client.request(3, new JSONObject().put("email", email));
        return client.request(2, new JSONObject().put("username", username).put("password", "secret-pass")
                .put("email", email).put("code", server.emailCode(email)));
    }

    /** Registers an account and stores its session as the app does. */
    public void signIn(String username) throws Exception {
        SessionRepository repository = new SessionRepository(context);
        // The registration response is parsed into a stored session, then the repository is shut
        // down.
        repository.parseSession("", createAccount(username));
        repository.shutdown();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of at least 10 ms, so about 20 s of real time; idle() runs only
        // main-looper work already due and never moves its clock.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Like waitFor, but the main looper's clock moves on too, so delayed posts (polls) run. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            // 3000 rounds of 20 ms move the looper clock up to a minute, while the 5 ms sleeps
            // give background threads time to post results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("condition not reached");
    }

    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> found) {
        // Buttons are TextViews too, so their labels are collected; views not shown are skipped,
        // and order is tree order, which tests rely on with get(0) and get(1).
        if (view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Clicks the clickable view that shows this text (or the row holding it). */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs to the nearest clickable ancestor; if none is clickable the loop stops at the
        // root and clicks that.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly; the first match in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
