/*
 * Immutable holder for the server's app policy. RemoteTask gets one from the anonymous app check
 * or from the session check. The policy is either parsed from the reply's app_policy object or
 * recovered from an API error, and then passed through UpdateHelper.applyMinimumVersion.
 */
package app.auth.ui;

/** The server's app policy: whether this build may run, and what it says about updates. */
public final class CloudPolicy {
    public final boolean allowed;
    public final String reason;
    public final String status;
    public final String clientVersion;
    public final String minimumVersion;
    public final String latestVersion;
    public final boolean updateAvailable;
    public final boolean updateRequired;
    public final String updatePolicy;
    public final String updateUrl;
    public final String releaseNotes;
    public final String message;

    /**
     * Fields are stored exactly as given. Nothing here checks the flags, versions or update URL
     * against one another, so any such rules belong to the code that reads them.
     */
    public CloudPolicy(boolean allowed, String reason, String status, String clientVersion, String minimumVersion,
            String latestVersion, boolean updateAvailable, boolean updateRequired, String updatePolicy, String updateUrl,
            String releaseNotes, String message) {
        this.allowed = allowed;
        this.reason = reason;
        this.status = status;
        this.clientVersion = clientVersion;
        this.minimumVersion = minimumVersion;
        this.latestVersion = latestVersion;
        this.updateAvailable = updateAvailable;
        this.updateRequired = updateRequired;
        this.updatePolicy = updatePolicy;
        this.updateUrl = updateUrl;
        this.releaseNotes = releaseNotes;
        this.message = message;
    }
}
