package app.menu;

import org.json.JSONObject;

import app.auth.ui.ApiException;
import app.auth.ui.AuthSession;
import app.auth.ui.DeviceCode;
import app.auth.ui.DevicePollResult;
import app.auth.ui.RemoteTask;
import app.auth.ui.SessionRepository;
import app.net.ApiClient;
import app.util.PointHolder;

/**
 * A request run on the repository's worker. Mode 4 calls the remote API with the signed-in
 * session (arg is the request); mode 5 polls a sign-in ticket (arg is the ticket) and stores the
 * session once it is authenticated; mode 6 asks for a QR sign-in code.
 */
public final class DispatchTask implements f0.a_2 {
    public final SessionRepository repository;
    public final Object arg;
    public final int mode;

    public DispatchTask(SessionRepository repository, Object arg, int mode) {
        this.repository = repository;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final Object a() {
        try {
            if (this.mode == 6) {
                JSONObject reply = ((ApiClient) this.repository.preferences).request(4, new JSONObject());
                return new DeviceCode(reply.getString("ticket"), reply.optString("user_code"),
                        reply.getString("verification_uri_complete"), reply.optInt("interval", 3));
            }
            if (this.mode == 5) {
                JSONObject reply = ((ApiClient) this.repository.preferences).request(5, new JSONObject().put("ticket", (String) this.arg));
                String status = reply.optString("status", "pending");
                if ("authenticated".equals(status)) {
                    this.repository.parseSession("", reply);
                }
                return new DevicePollResult(status, reply.optInt("interval", 3));
            }
            // The session sits in a holder so a refresh can replace it for the one retry.
            PointHolder holder = new PointHolder();
            holder.value = RemoteTask.validSession(this.repository);
            try {
                return SessionRepository.fetchRemoteConfig(this.repository, (JSONObject) this.arg, holder);
            } catch (ApiException e) {
                if (!"token_expired".equals(e.code)) {
                    throw e;
                }
                holder.value = this.repository.refreshSession((AuthSession) holder.value);
                return SessionRepository.fetchRemoteConfig(this.repository, (JSONObject) this.arg, holder);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
