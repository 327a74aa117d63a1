/*
 * Exercises UpdateMetadata's checks on a release JSON object, its version comparison and its
 * response parser. Every test starts from a fresh release() and changes one field, so each failure
 * points to that field.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The trust rules an update must pass before the app offers it. */
public class UpdateMetadataTest {
    private static final String PACKAGE = "com.cyvevel.control";
    /**
     * 64 hex digits in mixed case; the accepted metadata holds it lower-cased.
     */
    private static final String SHA = "ABCDEF0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789";

    private static JSONObject release() throws Exception {
        return new JSONObject()
                .put("package_name", PACKAGE)
                .put("version", "2.1.0")
                .put("download_url", "https://www.updates.example/app/app-download.php?id=42")
                .put("sha256", SHA)
                .put("file_size", 1024)
                .put("update_policy", "optional");
    }

    @Test
    public void acceptsCanonicalReleaseAndNormalisesPolicy() throws Exception {
        // An unknown update_policy falls back to optional, and a force threshold at or below the
        // release's own 2.1.0 is kept.
        UpdateMetadata metadata = new UpdateMetadata(PACKAGE, release().put("update_policy", "whatever")
                .put("force_update_below", "2.0.5"));
        assertEquals(SHA.toLowerCase(java.util.Locale.ROOT), metadata.sha256);
        assertEquals("optional", metadata.updatePolicy);
        assertEquals("2.0.5", metadata.forceBelowVersion);
        // A threshold above the release itself is dropped.
        assertEquals("", new UpdateMetadata(PACKAGE, release().put("force_update_below", "3.0")).forceBelowVersion);
    }

    @Test
    public void rejectsUntrustedReleases() throws Exception {
        // In order: another package, a one-part version, a short hash, an empty file, one byte
        // over 512 MiB, plain http, another host, an explicit port, user info, another path, id 0,
        // and a fragment.
        JSONObject[] bad = {
                release().put("package_name", "com.other.app"),
                release().put("version", "2"),
                release().put("sha256", "abc"),
                release().put("file_size", 0),
                release().put("file_size", 512L * 1024L * 1024L + 1),
                release().put("download_url", "http://www.updates.example/app/app-download.php?id=42"),
                release().put("download_url", "https://evil.example/app/app-download.php?id=42"),
                release().put("download_url", "https://www.updates.example:8443/app/app-download.php?id=42"),
                release().put("download_url", "https://u@www.updates.example/app/app-download.php?id=42"),
                release().put("download_url", "https://www.updates.example/app/other.php?id=42"),
                release().put("download_url", "https://www.updates.example/app/app-download.php?id=0"),
                release().put("download_url", "https://www.updates.example/app/app-download.php?id=42#x"),
        };
        for (JSONObject release : bad) {
            // The release JSON is the assertion message, so a failing case names itself.
            assertThrows(release.toString(), IllegalArgumentException.class, () -> new UpdateMetadata(PACKAGE, release));
        }
    }

    @Test
    public void updateIsRequiredOnlyWhenForcedOrBelowThreshold() throws Exception {
        UpdateMetadata optional = new UpdateMetadata(PACKAGE, release());
        assertFalse(optional.isUpdateRequired("2.0.0"));
        UpdateMetadata forced = new UpdateMetadata(PACKAGE, release().put("update_policy", "force"));
        assertTrue(forced.isUpdateRequired("2.0.0"));
        // Forced means required only below the release: 2.1 compares equal to 2.1.0 and so needs
        // nothing.
        assertFalse(forced.isUpdateRequired("2.1"));
        UpdateMetadata threshold = new UpdateMetadata(PACKAGE, release().put("force_update_below", "2.0.1"));
        assertTrue(threshold.isUpdateRequired("2.0.0"));
        // The threshold is exclusive: 2.0.0 must update, 2.0.1 need not.
        assertFalse(threshold.isUpdateRequired("2.0.1"));
    }

    @Test
    public void comparesVersionsByNumericParts() {
        // Missing parts count as zero, parts compare as numbers (10 > 9), and trailing non-digits
        // in a part are ignored.
        assertEquals(0, UpdateMetadata.compareVersions("1.2", "1.2.0"));
        assertEquals(1, UpdateMetadata.compareVersions("1.10", "1.9"));
        assertEquals(0, UpdateMetadata.compareVersions("3beta", "3"));
        // Parts too long for a long still compare by value: 20 nines are less than a 1 followed by
        // 20 zeros.
        assertEquals(-1, UpdateMetadata.compareVersions("1.99999999999999999999", "1.100000000000000000000"));
    }

    @Test
    public void parseGivesNullWhenNothingIsAvailable() throws Exception {
        // A response with available false yields null; an available one yields its release.
        assertNull(UpdateMetadata.parse("{\"available\":false}", PACKAGE));
        JSONObject response = new JSONObject().put("available", true).put("release", release());
        assertEquals("2.1.0", UpdateMetadata.parse(response.toString(), PACKAGE).version);
    }
}
