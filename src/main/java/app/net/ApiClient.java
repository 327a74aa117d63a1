package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ui.ApiException;
import app.auth.ui.AuthSession;
import app.update.verify.UpdateHelper;
import secure.store.SecureKeyStore;

/**
 * The unified account's client, in the two roles SessionRepository builds: new ApiClient((Object)
 * context) talks to the servers, new ApiClient(context) keeps the signed-in session encrypted.
 */
public final class ApiClient {
    /** The one setting: a base URL such as http://127.0.0.1:8080 that replaces the services' hosts. */
    public static final String SETTINGS = "app_settings";
    public static final String ACCOUNT_API = "https://www.remote-app.example/app/account-api.php";
    /** Endpoint numbers the callers use, by the action name the server knows them by. */
    private static final String[] ENDPOINTS = {null, "login", "register", "email_code", "device_code", "ticket_poll",
            "validate", "refresh", "app_check", "logout", "link_ticket", null, "approve_link"};

    public final Context context;
    public final SecureKeyStore store;

    public ApiClient(Object context) {
        this.context = (Context) context;
        this.store = null;
    }

    public ApiClient(Context context) {
        this.context = context;
        this.store = new SecureKeyStore(context, "oww_account_session", "oww_account_session_v1");
    }

    /** Where a service really is: its own URL, or the same path on the configured server. */
    public static String serviceUrl(Context context, String url) {
        String server = context.getSharedPreferences(SETTINGS, 0).getString("server", "");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    public JSONObject request(int endpoint, JSONObject payload) throws IOException, JSONException, ApiException {
        return requestUrl(ENDPOINTS[endpoint], payload, ACCOUNT_API);
    }

    public JSONObject save(int endpoint, JSONObject payload) throws IOException, JSONException, ApiException {
        return request(endpoint, payload);
    }

    /**
     * POSTs the payload as JSON with the action and the client's identity. A reply with an "error"
     * code or a status outside 2xx becomes an ApiException carrying the whole reply; a failed
     * connection is a retryable one.
     */
    public JSONObject requestUrl(String action, JSONObject payload, String url) throws IOException, JSONException, ApiException {
        JSONObject body = new JSONObject(payload.toString()).put("action", action).put("client", clientIdentity());
        HttpURLConnection connection = null;
        int status;
        String text;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl(context, url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                text = input == null ? "" : readLimited(input);
            }
        } catch (IOException e) {
            throw new ApiException("network", "网络连接失败，请检查网络后重试", true, null, e, 16);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        JSONObject reply;
        try {
            reply = new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiException("http_" + status, "服务暂时不可用（HTTP " + status + "）", status >= 500, null, null, 48);
        }
        String code = reply.optString("error", "");
        if (status / 100 != 2 || !code.isEmpty()) {
            throw new ApiException(code.isEmpty() ? "http_" + status : code,
                    reply.optString("message", "服务暂时不可用（HTTP " + status + "）"),
                    reply.optBoolean("retryable", status >= 500), reply, null, 32);
        }
        return reply;
    }

    private JSONObject clientIdentity() throws JSONException {
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, 0);
        String installId = settings.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            settings.edit().putString("install_id", installId).apply();
        }
        return new JSONObject().put("package", context.getPackageName()).put("version", "2.0.0")
                .put("signatures", new JSONArray(UpdateHelper.signingCertificateHashes(context, true)))
                .put("install_id", installId).put("model", Build.MODEL);
    }

    private static String readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 1048576) {
                throw new IOException("Reply too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    /** The stored session, or null when there is none or it can no longer be decrypted. */
    public AuthSession getSession() {
        char[] secret = store.loadSecret();
        if (secret.length == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(secret));
            return new AuthSession(json.getString("access_token"), json.getString("refresh_token"),
                    json.optString("session_id"), json.getLong("access_expires_at"), json.getLong("refresh_expires_at"),
                    UpdateHelper.parseUser(json.getJSONObject("user")));
        } catch (JSONException e) {
            store.clearAll();
            return null;
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    public void saveSession(AuthSession session) throws IOException, JSONException {
        char[] secret = session.toJson().toString().toCharArray();
        try {
            if (!store.saveSecret(secret)) {
                throw new IOException("无法安全保存登录状态");
            }
        } finally {
            Arrays.fill(secret, '\0');
        }
    }

    public void clearSession() {
        store.clearAll();
    }
}
