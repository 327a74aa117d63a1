/*
 * Joins session handling, stored settings, connection drafts and a background worker. The four
 * Object fields hold different objects depending on the constructor. The RdpActivity constructor
 * stores SharedPreferences and three SecureKeyStore instances. The Context constructor stores a
 * request ApiClient, a session-storing ApiClient, a single-thread executor and a main-looper
 * Handler. Each method casts the field it needs, so it works only on an instance built by the
 * matching constructor. Network methods send tokens through ApiClient, save each new or
 * revalidated AuthSession, and clear the stored session on fatal error codes.
 */
package app.auth.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.menu.FeatureGate;
import app.model.ConnectionProtocol;
import app.model.RenderMode;
import app.model.ShortcutDefinition;
import app.model.TouchMode;
import app.net.ApiClient;
import app.net.FeaturePolicyParser;
import app.update.verify.UpdateHelper;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import secure.store.SecureKeyStore;

import com.cyvevel.rdpwatch.RdpActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.ListenerRunnable;

public final class SessionRepository {
    /**
     * SharedPreferences when built from an RdpActivity. When built from a Context, it is the
     * ApiClient that sends requests.
     */
    public final Object preferences;
    /**
     * The password SecureKeyStore, or the ApiClient that saves and clears sessions.
     */
    public final Object passwordStore;
    /**
     * The draft-password SecureKeyStore, or the single-thread executor used by postTask and
     * shutdown.
     */
    public final Object draftStore;
    /**
     * The keyboard-draft SecureKeyStore, or a Handler on the main looper.
     */
    public final Object keyboardDraftStore;

    public SessionRepository(RdpActivity context) {
        Context applicationContext = context.getApplicationContext();
        // Uses the activity itself if it reports no application context.
        Context appContext = applicationContext != null ? applicationContext : (Context) context;
        this.preferences = appContext.getSharedPreferences("rdp_watch_preferences", Context.MODE_PRIVATE);

        // Each store gets its own pair of names, so the saved password, the draft password and the
        // keyboard draft are kept separate.
        this.passwordStore = new SecureKeyStore(appContext, "rdp_watch_secure_password", "rdp_watch_password_v1");
        this.draftStore = new SecureKeyStore(appContext, "rdp_watch_secure_draft_password", "rdp_watch_draft_password_v1");
        this.keyboardDraftStore = new SecureKeyStore(appContext, "rdp_watch_secure_keyboard_draft", "rdp_watch_keyboard_draft_v1");
    }

    /**
     * Sends the access token, target app id and ticket as request 12. The response is discarded,
     * so success means only that no exception was thrown.
     */
    public static final void requestTicket(SessionRepository repo, String targetAppId, String ticket, String accessToken) throws IOException, JSONException, ApiException {
        ApiClient apiClient = (ApiClient) repo.preferences;
        JSONObject payload = new JSONObject().put("access_token", accessToken).put("target_app_id", targetAppId).put("ticket", ticket);
        Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
        apiClient.request(12, payload);
    }

    /**
     * Sends a copy of object, with the current access token added, to a fixed endpoint and returns
     * the reply. FeatureGate.gate is updated from either a successful or a failed reply.
     */
    public static final JSONObject fetchRemoteConfig(SessionRepository repo, JSONObject object, Ref.ObjectRef holder) throws IOException, JSONException, ApiException {
        try {
            ApiClient apiClient = (ApiClient) repo.preferences;
            // Rebuilding from the string form yields a new object, so adding access_token leaves
            // the caller's object unchanged. holder.element must be an AuthSession.
            JSONObject payload = new JSONObject(object.toString()).put("access_token", ((AuthSession) holder.element).accessToken);
            Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
            JSONObject result = apiClient.requestUrl("remote", payload, "https://desktop-link.example/api.php");
            JSONObject featurePolicy = result.optJSONObject("feature_policy");
            if (featurePolicy != null) {
                // Replaces the global gate. A reply without feature_policy leaves the previous
                // gate in place.
                FeatureGate.gate = FeaturePolicyParser.parse(featurePolicy);
            }
            return result;
        } catch (ApiException e) {
            // Error responses may still carry an updated feature policy
            JSONObject errorPayload = e.payload;
            if (errorPayload != null) {
                JSONObject errorPolicy = errorPayload.optJSONObject("feature_policy");
                if (errorPolicy != null) {
                    FeatureGate.gate = FeaturePolicyParser.parse(errorPolicy);
                }
            }
            // Rethrown unchanged, so callers still see the failure after any policy update.
            throw e;
        }
    }

    /**
     * Matches the stored name against every RenderMode constant. A missing key, or a value such as
     * "XYZ" that matches no constant, returns AUTO.
     */
    public RenderMode getRenderMode() {
        SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
        RenderMode result = null;
        String stored = sharedPreferences.getString("render", null);
        RenderMode[] values = RenderMode.values();
        int length = values.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            RenderMode renderMode = values[i];
            if (Intrinsics.areEqual(renderMode.name(), stored)) {
                result = renderMode;
                break;
            }
            i++;
        }
        return result == null ? RenderMode.AUTO : result;
    }

    /**
     * Same lookup under the key "security", falling back to ConnectionProtocol.AUTO.
     */
    public ConnectionProtocol getSecurityMode() {
        SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
        ConnectionProtocol result = null;
        String stored = sharedPreferences.getString("security", null);
        ConnectionProtocol[] values = ConnectionProtocol.values();
        int length = values.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            ConnectionProtocol connectionProtocol = values[i];
            if (Intrinsics.areEqual(connectionProtocol.name(), stored)) {
                result = connectionProtocol;
                break;
            }
            i++;
        }
        return result == null ? ConnectionProtocol.AUTO : result;
    }

    /**
     * Same lookup under "touch_mode", defaulting to POINTER. setTouchMode writes the value read
     * here.
     */
    public TouchMode getTouchMode() {
        SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
        TouchMode result = null;
        String stored = sharedPreferences.getString("touch_mode", null);
        TouchMode[] values = TouchMode.values();
        int length = values.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            TouchMode touchMode = values[i];
            if (Intrinsics.areEqual(touchMode.name(), stored)) {
                result = touchMode;
                break;
            }
            i++;
        }
        return result == null ? TouchMode.POINTER : result;
    }

    /**
     * Only the listed codes clear the stored session. Any other code leaves the session stored so
     * it can be used again.
     */
    public void handleAuthError(ApiException e) {
        // These error codes mean the stored session can no longer be used
        if (UpdateHelper.setOf(new String[]{"session_replaced", "session_revoked", "refresh_expired", "refresh_reused", "account_blocked", "token_invalid"}).contains(e.code)) {
            ((ApiClient) this.passwordStore).clearSession();
        }
    }

    /**
     * Checks the access token with request 6 and parses user and app_policy from the reply. It
     * then saves the session again with the fresh profile and the original tokens, session id and
     * expiries, and returns the pair (profile, policy).
     */
    public Pair validateSession(AuthSession authSession) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, ApiException {
        String accessToken = authSession.accessToken;
        try {
            ApiClient apiClient = (ApiClient) this.preferences;
            JSONObject payload = new JSONObject().put("access_token", accessToken);
            Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
            JSONObject json = apiClient.request(6, payload);
            // getJSONObject throws JSONException if user or app_policy is missing. In that case
            // nothing is saved.
            JSONObject userJson = json.getJSONObject("user");
            Intrinsics.checkNotNullExpressionValue(userJson, "getJSONObject(...)");
            UserProfile user = UpdateHelper.parseUser(userJson);
            JSONObject policyJson = json.getJSONObject("app_policy");
            Intrinsics.checkNotNullExpressionValue(policyJson, "getJSONObject(...)");
            CloudPolicy policy = UpdateHelper.parsePolicy(policyJson);
            ((ApiClient) this.passwordStore).saveSession(new AuthSession(accessToken, authSession.refreshToken, authSession.sessionId, authSession.accessExpiresAt, authSession.refreshExpiresAt, user));
            return new Pair(user, policy);
        } catch (ApiException e) {
            // Clears the stored session first for fatal codes such as token_invalid, then
            // rethrows.
            handleAuthError(e);
            throw e;
        }
    }

    /**
     * Parses the JSON array stored under custom_shortcuts into ShortcutDefinition objects. Each
     * element needs id, name and keys, for example {"id":1,"name":"A","keys":[1,2]}, which gives
     * id 1, name "A" and key codes [1, 2].
     */
    public ArrayList getCustomShortcuts() {
        SharedPreferences sharedPreferences = (SharedPreferences) this.preferences;
        String stored = sharedPreferences.getString("custom_shortcuts", "[]");
        try {
            // A stored null is treated like the default empty array.
            if (stored == null) {
                stored = "[]";
            }
            JSONArray shortcuts = new JSONArray(stored);
            ArrayList result = new ArrayList(shortcuts.length());
            int length = shortcuts.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = shortcuts.getJSONObject(i);
                JSONArray keys = item.getJSONArray("keys");
                long id = item.getLong("id");
                String name = item.getString("name");
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                ArrayList keyCodes = new ArrayList(keys.length());
                int keyCount = keys.length();
                for (int k = 0; k < keyCount; k++) {
                    keyCodes.add(Integer.valueOf(keys.getInt(k)));
                }
                result.add(new ShortcutDefinition(id, name, keyCodes));
            }
            return result;
        } catch (Exception ignored) {
            return new ArrayList();
        }
    }

    /**
     * Builds an AuthSession from a token response and saves it before returning it.
     */
    public AuthSession parseSession(String fallbackSessionId, JSONObject response) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        long nowSeconds = System.currentTimeMillis() / 1000;
        String accessToken = response.getString("access_token");
        Intrinsics.checkNotNullExpressionValue(accessToken, "getString(...)");
        String refreshToken = response.getString("refresh_token");
        Intrinsics.checkNotNullExpressionValue(refreshToken, "getString(...)");
        // optString returns an empty string when session_id is absent. A blank value keeps the
        // caller's fallback id.
        String sessionId = response.optString("session_id");
        if (StringsKt.isBlank(sessionId)) {
            sessionId = fallbackSessionId;
        }
        // Turns relative lifetimes into epoch seconds. For example, access_expires_in 900 at now
        // 1000 gives 1900. If a field is absent, 900 seconds is used for access and 15552000
        // seconds for refresh.
        long accessExpiresAt = response.optLong("access_expires_in", 900) + nowSeconds;
        long refreshExpiresAt = response.optLong("refresh_expires_in", 15552000) + nowSeconds;
        JSONObject userJson = response.getJSONObject("user");
        Intrinsics.checkNotNullExpressionValue(userJson, "getJSONObject(...)");
        AuthSession authSession = new AuthSession(accessToken, refreshToken, sessionId, accessExpiresAt, refreshExpiresAt, UpdateHelper.parseUser(userJson));
        ((ApiClient) this.passwordStore).saveSession(authSession);
        return authSession;
    }

    /**
     * Exchanges the refresh token with request 7. The old session id is passed as the fallback in
     * case the reply omits session_id.
     */
    public AuthSession refreshSession(AuthSession authSession) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, ApiException {
        try {
            ApiClient apiClient = (ApiClient) this.preferences;
            JSONObject payload = new JSONObject().put("refresh_token", authSession.refreshToken);
            Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
            return parseSession(authSession.sessionId, apiClient.request(7, payload));
        } catch (ApiException e) {
            // Codes such as refresh_expired or refresh_reused clear the stored session before the
            // rethrow.
            handleAuthError(e);
            throw e;
        }
    }

    /**
     * All text fields and both enums must be non-null. The password may be empty, and an empty
     * password or rememberPassword false clears the draft secret instead of saving it. commit
     * writes the preferences synchronously.
     */
    public void saveConnectionDraft(String host, String port, String username, String domain, char[] password, ConnectionProtocol connectionProtocol, RenderMode renderMode, boolean rememberPassword) {
        SecureKeyStore secureKeyStore = (SecureKeyStore) this.draftStore;
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(port, "port");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(connectionProtocol, "securityMode");
        Intrinsics.checkNotNullParameter(renderMode, "renderMode");
        boolean passwordEmpty = password.length == 0;
        // The draft is only written once the password store was updated successfully
        if ((!passwordEmpty && rememberPassword) ? secureKeyStore.saveSecret(password) : secureKeyStore.clearAll()) {
            ((SharedPreferences) this.preferences).edit().putBoolean("has_connection_draft", true).putString("draft_host", host).putString("draft_port", port).putString("draft_username", username).putString("draft_domain", domain).putString("draft_security", connectionProtocol.name()).putString("draft_render", renderMode.name()).putBoolean("draft_remember_password", rememberPassword).commit();
        }
    }

    /**
     * apply writes asynchronously, unlike the commit in saveConnectionDraft.
     */
    public void setTouchMode(TouchMode touchMode) {
        Intrinsics.checkNotNullParameter(touchMode, "value");
        ((SharedPreferences) this.preferences).edit().putString("touch_mode", touchMode.name()).apply();
    }

    /**
     * Interrupts the running task and drops queued ones. After this, execute rejects any new
     * postTask call.
     */
    public void shutdown() {
        ((java.util.concurrent.ExecutorService) this.draftStore).shutdownNow();
    }

    /**
     * Queues the two callbacks on the single worker thread, so tasks run one at a time in
     * submission order. ListenerRunnable decides how the callbacks are invoked.
     */
    public void postTask(Function1 callback, Function0 actionCallback) {
        ((java.util.concurrent.ExecutorService) this.draftStore).execute(new ListenerRunnable(actionCallback, this, callback, 4));
    }

    /**
     * Builds the network variant: one ApiClient for requests, one for session storage, one worker
     * thread from NetworkThreadFactory, and a Handler bound to the main thread.
     */
    public SessionRepository(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Unlike the RdpActivity constructor, there is no fallback here, and a null application
        // context fails this check.
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        this.preferences = new ApiClient((Object) applicationContext);
        this.passwordStore = new ApiClient(applicationContext);
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor(new NetworkThreadFactory());
        Intrinsics.checkNotNullExpressionValue(executor, "newSingleThreadExecutor(...)");
        this.draftStore = executor;
        android.os.Looper mainLooper = android.os.Looper.getMainLooper();
        this.keyboardDraftStore = new android.os.Handler(mainLooper);
    }
}
