/*
 * Immutable value filled once by the constructor; every field is public and final, so receivers
 * read the host, port, names and both fingerprints directly.
 */
package callback;

/** A server certificate as FreeRDP reports it; changed when host:port was accepted before with another one. */
public final class CertificateInfo {
    public final String host;
    /**
     * Kept as a long exactly as passed in; the constructor does no range check.
     */
    public final long port;
    public final String commonName;
    public final String issuer;
    public final String fingerprint;
    public final String oldFingerprint;
    public final boolean changed;

    public CertificateInfo(String host, long port, String commonName, String issuer, String fingerprint,
            String oldFingerprint, boolean changed) {
        this.host = host;
        this.port = port;
        this.commonName = commonName;
        this.issuer = issuer;
        this.fingerprint = fingerprint;
        this.oldFingerprint = oldFingerprint;
        this.changed = changed;
    }
}
