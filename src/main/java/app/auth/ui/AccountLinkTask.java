/*
 * Approves another app's sign-in ticket. It first takes the current session, which is refreshed
 * when it is about to expire. It then sends the target app id and the ticket together with that
 * session's access token. Any failure propagates out of invoke unchanged.
 */
package app.auth.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Mode 2: approves another app's sign-in ticket with this app's session. */
public final class AccountLinkTask implements Function0 {
    public final SessionRepository repository;
    public final String targetAppId;
    public final String ticket;
    public final int mode;

    public AccountLinkTask(SessionRepository repository, String targetAppId, String ticket, int mode) {
        this.repository = repository;
        this.targetAppId = targetAppId;
        this.ticket = ticket;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            AuthSession session = RemoteTask.validSession(this.repository);
            // validSession throws when no session is stored, so this request is never sent without
            // an access token.
            SessionRepository.requestTicket(this.repository, this.targetAppId, this.ticket, session.accessToken);
            return Unit.INSTANCE;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any exception, checked ones included, without wrapping it. The unchecked cast is
     * erased at runtime, so invoke can throw it even though Function0 declares no exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
