/*
 * Runs one of three network checks on the repository's worker and returns the result, rethrowing
 * any failure unchecked. Mode 0 dispatches a policy operation through DispatchTask. Mode 1 makes
 * an anonymous request and reads its app policy. Every other mode validates the stored session and
 * returns a pair of user and policy. Modes 1 and 2 pass the policy through applyMinimumVersion.
 * When the server answers with an error that still yields a policy, that policy is returned
 * instead of the failure.
 */
package app.auth.ui;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import org.json.JSONObject;

import app.menu.DispatchTask;
import app.net.ApiClient;
import app.update.verify.UpdateHelper;

/**
 * The background checks of the home loop, run on the repository's worker. Mode 0 syncs the feature
 * policy, mode 1 is the anonymous app check, mode 2 validates the stored session.
 */
public final class RemoteTask implements Function0 {
    public final SessionRepository repository;
    public final int mode;

    public RemoteTask(SessionRepository repository, int mode) {
        this.repository = repository;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    return new DispatchTask(this.repository, new JSONObject().put("op", "policy"), 4).invoke();
                case 1:
                    try {
                        // Here the repository's preferences field serves as the ApiClient, while
                        // validSession uses passwordStore.
                        JSONObject reply = ((ApiClient) this.repository.preferences).request(8, new JSONObject());
                        return UpdateHelper.applyMinimumVersion(UpdateHelper.parsePolicy(reply.getJSONObject("app_policy")));
                    } catch (ApiException e) {
                        // An error from which UpdateHelper can build a policy becomes a normal
                        // return, so the caller still receives a policy. Every other error
                        // propagates.
                        CloudPolicy policy = UpdateHelper.policyFromError(e);
                        if (policy == null) {
                            throw e;
                        }
                        return policy;
                    }
                default: {
                    AuthSession session = validSession(this.repository);
                    try {
                        Pair result = validate(session);
                        return new Pair(result.getFirst(), UpdateHelper.applyMinimumVersion((CloudPolicy) result.getSecond()));
                    } catch (ApiException e) {
                        CloudPolicy policy = UpdateHelper.policyFromError(e);
                        if (policy == null) {
                            throw e;
                        }
                        // The fallback pairs this policy with the user of the session that
                        // validSession returned, not with any session refreshed inside validate.
                        return new Pair(session.user, policy);
                    }
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /** One refresh and retry when the access token ran out between the check and the server. */
    private Pair validate(AuthSession session) throws Exception {
        try {
            return this.repository.validateSession(session);
        } catch (ApiException e) {
            // Only the token_expired code triggers a retry, and only once. A second failure of any
            // kind propagates.
            if (!"token_expired".equals(e.code)) {
                throw e;
            }
            return this.repository.validateSession(this.repository.refreshSession(session));
        }
    }

    /**
     * The stored session, refreshed first when its access token has (nearly) run out. Without one
     * the caller learns that a sign-in is needed.
     */
    public static AuthSession validSession(SessionRepository repository) throws Exception {
        AuthSession session = ((ApiClient) repository.passwordStore).getSession();
        if (session == null) {
            // With no stored session, the check fails with the not_signed_in code and a message
            // asking the user to sign in.
            throw new ApiException("not_signed_in", "请登录统一账号后连接", false, null, null, 48);
        }
        // accessExpiresAt is in seconds and is refreshed when 60 or fewer seconds remain. With
        // accessExpiresAt 1000 at now 940, 940 <= 940 holds and the session refreshes; at now 939
        // the session is kept.
        if (session.accessExpiresAt - 60 <= System.currentTimeMillis() / 1000) {
            session = repository.refreshSession(session);
        }
        return session;
    }

    /**
     * Lets invoke throw checked exceptions unwrapped, because the cast to T is erased at runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
