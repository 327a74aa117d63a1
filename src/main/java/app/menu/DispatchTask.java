package app.menu;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import org.json.JSONObject;

import app.auth.ui.ApiException;
import app.auth.ui.AuthSession;
import app.auth.ui.DeviceCode;
import app.auth.ui.DevicePollResult;
import app.auth.ui.RegistrationEmailResult;
import app.auth.ui.RemoteTask;
import app.auth.ui.SessionRepository;
import app.net.ApiClient;

/**
 * A request run on the repository's worker. Mode 4 calls the remote API with the signed-in
 * session (arg is the request); mode 5 polls a sign-in ticket (arg is the ticket) and stores the
 * session once it is authenticated. The account screens' requests: 1 password sign-in and 2
 * registration (arg is the form, the session is stored), 3 an e-mail code (arg is the address),
 * 6 a QR sign-in code, 7 a one-click sign-in ticket.
 */
public final class DispatchTask implements Function0 {
    public final SessionRepository repository;
    public final Object arg;
    public final int mode;

    public DispatchTask(SessionRepository repository, Object arg, int mode) {
        this.repository = repository;
        this.arg = arg;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            ApiClient client = (ApiClient) this.repository.preferences;
            switch (this.mode) {
                case 1:
                    return this.repository.parseSession("", client.request(1, (JSONObject) this.arg));
                case 2:
                    return this.repository.parseSession("", client.request(2, (JSONObject) this.arg));
                case 3: {
                    JSONObject reply = client.request(3, new JSONObject().put("email", (String) this.arg));
                    return new RegistrationEmailResult(reply.optString("email_masked"), reply.optInt("retry_after", 60));
                }
                case 5: {
                    JSONObject reply = client.request(5, new JSONObject().put("ticket", (String) this.arg));
                    String status = reply.optString("status", "pending");
                    if ("authenticated".equals(status)) {
                        this.repository.parseSession("", reply);
                    }
                    return new DevicePollResult(status, reply.optInt("interval", 3));
                }
                case 6: {
                    JSONObject reply = client.request(4, new JSONObject());
                    return new DeviceCode(reply.getString("ticket"), reply.optString("user_code"),
                            reply.getString("verification_uri_complete"), reply.optInt("interval", 3));
                }
                case 7:
                    return client.request(10, new JSONObject()).getString("ticket");
                default:
                    return remote();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /** The session sits in a holder so a refresh can replace it for the one retry. */
    private JSONObject remote() throws Exception {
        Ref.ObjectRef holder = new Ref.ObjectRef();
        holder.element = RemoteTask.validSession(this.repository);
        try {
            return SessionRepository.fetchRemoteConfig(this.repository, (JSONObject) this.arg, holder);
        } catch (ApiException e) {
            if (!"token_expired".equals(e.code)) {
                throw e;
            }
            holder.element = this.repository.refreshSession((AuthSession) holder.element);
            return SessionRepository.fetchRemoteConfig(this.repository, (JSONObject) this.arg, holder);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
