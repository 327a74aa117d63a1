// Stand-in for the device package manager's reading of an archive's signers, which Robolectric's
// package parser does not do: the package's v1 (JAR) signature is verified with java.util.jar and
// its signer certificates are reported as the platform reports them. A package with an unsigned or
// altered entry is refused, as the platform refuses it. Tests opt in with
// @Config(shadows = ArchiveSignersShadow.class).
package standin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveSignersShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signing = flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signing);
        if (info == null || signing == 0) {
            return info;
        }
        Set<Certificate> certificates = signers(path);
        if (certificates.isEmpty()) {
            return null;
        }
        try {
            info.signingInfo = signingInfo(certificates);
        } catch (CertificateException e) {
            return null;
        }
        info.signatures = info.signingInfo.getApkContentsSigners();
        return info;
    }

    /** How the platform describes a package signed by these certificates (Robolectric keeps them in its shadow). */
    public static SigningInfo signingInfo(Set<Certificate> certificates) throws CertificateException {
        List<Signature> signatures = new ArrayList<>();
        for (Certificate certificate : certificates) {
            signatures.add(new Signature(certificate.getEncoded()));
        }
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures.toArray(new Signature[0]));
        return info;
    }

    /** The signer of every entry; empty when any entry is unsigned or does not match its digest. */
    public static Set<Certificate> signers(String path) {
        Set<Certificate> signers = new LinkedHashSet<>();
        // Only the v1 (JAR) scheme is checked here, so a package signed only with APK Signature
        // Scheme v2 or later is refused, where a device would accept it.
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // Reading to the end is what checks the entry against its signed digest.
                    }
                }
                Certificate[] chain = entry.getCertificates();
                if (chain == null || chain.length == 0) {
                    return Collections.emptySet();
                }
                // Entries signed by different certificates are all accepted and their signers
                // pooled, whereas the platform refuses a package whose entries do not share one
                // signer set.
                signers.add(chain[0]);
            }
        } catch (IOException | SecurityException e) {
            return Collections.emptySet();
        }
        return signers;
    }
}
