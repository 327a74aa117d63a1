/*
 * Parses and validates one release entry from the update service's JSON, and compares dotted
 * version strings. Construction either yields a fully checked object or throws
 * IllegalArgumentException. parse returns null when the response says no update is available.
 */
package app.ui;

import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Release metadata accepted from the official update source; validated on construction. */
public final class UpdateMetadata {
    public final String version;
    public final String packageName;
    public final String downloadUrl;
    public final String sha256;
    public final String releaseNotes;
    public final String updatePolicy;
    public final String forceBelowVersion;
    public final long fileSize;

    public UpdateMetadata(String expectedPackage, JSONObject release) {
        packageName = release.optString("package_name");
        version = release.optString("version");
        downloadUrl = release.optString("download_url");
        sha256 = release.optString("sha256").toLowerCase(java.util.Locale.ROOT);
        releaseNotes = release.optString("release_notes");
        String declaredPolicy = release.optString("update_policy", "optional");
        // Any policy other than none or force, including a missing one, becomes optional.
        updatePolicy = "none".equals(declaredPolicy) || "force".equals(declaredPolicy)
                ? declaredPolicy : "optional";
        String declaredForceBelow = release.optString("force_update_below", "");
        // A force-below version is kept only if it has two to four numeric parts and is not above
        // the release version, such as 1.5 with release 2.0. Otherwise it becomes empty.
        forceBelowVersion = declaredForceBelow.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                && compareVersions(declaredForceBelow, version) <= 0
                ? declaredForceBelow : "";
        // A missing size defaults to -1 and so fails the positive-size check below; the upper
        // bound is 512 MiB.
        fileSize = release.optLong("file_size", -1);
        if (!packageName.equals(expectedPackage)
                || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                || !sha256.matches("[a-f0-9]{64}")
                || fileSize <= 0
                || fileSize > 512L * 1024L * 1024L) {
            throw new IllegalArgumentException("Invalid update metadata");
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and the catch below turns
            // that into the same invalid-metadata error.
            URI uri = URI.create(downloadUrl);
            boolean defaultPort = uri.getPort() == -1 || uri.getPort() == 443;
            boolean officialDownload = "https".equals(uri.getScheme())
                    && "www.updates.example".equals(uri.getHost()) && defaultPort
                    && uri.getRawUserInfo() == null && uri.getFragment() == null;
            // The download must use the one fixed path, with a query of exactly id= followed by a
            // positive number without a leading zero, such as id=42. Anything else falls through
            // to the throw.
            boolean canonicalDownload = officialDownload
                    && "/app/app-download.php".equals(uri.getPath())
                    && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("id=[1-9][0-9]*");
            if (canonicalDownload) return;
        } catch (RuntimeException invalidUrl) {
            // 无法解析的下载地址按无效元数据处理。
        }
        throw new IllegalArgumentException("Invalid update metadata");
    }

    public final boolean isUpdateRequired(String installedVersion) {
        // && binds tighter than ||, so the release must be newer than the installed version and
        // either use the force policy or find the installed version below forceBelowVersion. With
        // version 2.0 and force-below 1.5, installed 1.4 is required, while 1.6 is not unless the
        // policy is force.
        return compareVersions(version, installedVersion) > 0
                && ("force".equals(updatePolicy) || !forceBelowVersion.isEmpty()
                && compareVersions(installedVersion, forceBelowVersion) < 0);
    }

    public static UpdateMetadata parse(String json, String expectedPackage) throws JSONException {
        JSONObject response = new JSONObject(json);
        // getBoolean throws JSONException when available is missing.
        if (!response.getBoolean("available")) return null;
        return new UpdateMetadata(expectedPackage, response.getJSONObject("release"));
    }

    /**
     * Missing parts count as 0, each part is cut at its first non-digit, and BigInteger avoids
     * overflow. So 1.2 equals 1.2.0, 1.10 is above 1.9, and 2.0-beta compares as 2.0.
     */
    public static int compareVersions(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String one = i < a.length ? a[i] : "0";
            String two = i < b.length ? b[i] : "0";
            one = one.replaceFirst("[^0-9].*$", "");
            two = two.replaceFirst("[^0-9].*$", "");
            if (one.isEmpty()) one = "0";
            if (two.isEmpty()) two = "0";
            int result = new BigInteger(one).compareTo(new BigInteger(two));
            if (result != 0) return result;
        }
        return 0;
    }
}
