/*
 * Immutable account description whose equality covers every field. Two profiles match only when
 * the id, names, avatar, masked e-mail and verification flag all agree.
 */
package app.auth.ui;

import java.util.Objects;

/** The signed-in account as the server describes it; compared by value. */
public final class UserProfile {
    public final long userId;
    public final String username;
    public final String displayName;
    public final String avatarUrl;
    public final String emailMasked;
    public final boolean emailVerified;

    public UserProfile(long userId, String username, String displayName, String avatarUrl, String emailMasked,
            boolean emailVerified) {
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.emailMasked = emailMasked;
        this.emailVerified = emailVerified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserProfile)) {
            return false;
        }
        UserProfile other = (UserProfile) o;
        // The primitive fields are compared first. Objects.equals makes two null strings equal.
        return userId == other.userId && emailVerified == other.emailVerified && Objects.equals(username, other.username)
                && Objects.equals(displayName, other.displayName) && Objects.equals(avatarUrl, other.avatarUrl)
                && Objects.equals(emailMasked, other.emailMasked);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal profiles always share a hash code. The long
        // and the boolean are boxed for Objects.hash.
        return Objects.hash(userId, username, displayName, avatarUrl, emailMasked, emailVerified);
    }
}
