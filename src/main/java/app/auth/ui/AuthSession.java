/*
 * Immutable value that holds an access token, a refresh token, a session id, two absolute expiry
 * times and the signed-in user's profile. toJson writes the session fields with snake_case keys
 * and nests the profile under "user". equals and hashCode cover all six fields. SessionRepository
 * creates these objects from token responses and saves them through its session store.
 */
package app.auth.ui;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthSession {
    public final String accessToken;
    public final String refreshToken;
    public final String sessionId;
    /**
     * Epoch seconds. SessionRepository.parseSession sets this to the current time plus
     * access_expires_in, which defaults to 900 seconds.
     */
    public final long accessExpiresAt;
    /**
     * Also epoch seconds. The refresh lifetime defaults to 15552000 seconds, which is 180 days.
     */
    public final long refreshExpiresAt;
    public final UserProfile user;

    public AuthSession(String accessToken, String refreshToken, String sessionId, long accessExpiresAt, long refreshExpiresAt, UserProfile user) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;
        this.accessExpiresAt = accessExpiresAt;
        this.refreshExpiresAt = refreshExpiresAt;
        this.user = user;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject sessionJson = new JSONObject().put("access_token", this.accessToken).put("refresh_token", this.refreshToken).put("session_id", this.sessionId).put("access_expires_at", this.accessExpiresAt).put("refresh_expires_at", this.refreshExpiresAt);
        UserProfile userProfile = this.user;
        // A null user throws NullPointerException here, before any profile field is read.
        userProfile.getClass();
        JSONObject userJson = new JSONObject().put("user_id", userProfile.userId).put("username", userProfile.username).put("display_name", userProfile.displayName).put("avatar_url", userProfile.avatarUrl).put("email_masked", userProfile.emailMasked).put("email_verified", userProfile.emailVerified);
        Intrinsics.checkNotNullExpressionValue(userJson, "put(...)");
        // The profile stays a separate sub-object rather than being merged with the token keys.
        JSONObject result = sessionJson.put("user", userJson);
        Intrinsics.checkNotNullExpressionValue(result, "put(...)");
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthSession)) {
            return false;
        }
        AuthSession authSession = (AuthSession) obj;
        if (!Intrinsics.areEqual(this.accessToken, authSession.accessToken) || !Intrinsics.areEqual(this.refreshToken, authSession.refreshToken) || !Intrinsics.areEqual(this.sessionId, authSession.sessionId) || this.accessExpiresAt != authSession.accessExpiresAt || this.refreshExpiresAt != authSession.refreshExpiresAt || !Intrinsics.areEqual(this.user, authSession.user)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 fold over the six fields in declaration order, consistent with
        // equals. For example, only accessToken and refreshToken are combined before the first
        // sessionId step.
        return this.user.hashCode() + ((Long.hashCode(this.refreshExpiresAt) + ((Long.hashCode(this.accessExpiresAt) + ((this.sessionId.hashCode() + ((this.refreshToken.hashCode() + (this.accessToken.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "OwwAuthSession(accessToken=" + this.accessToken + ", refreshToken=" + this.refreshToken + ", sessionId=" + this.sessionId + ", accessExpiresAtEpochSeconds=" + this.accessExpiresAt + ", refreshExpiresAtEpochSeconds=" + this.refreshExpiresAt + ", user=" + this.user + ")";
    }
}
