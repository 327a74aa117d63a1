/*
 * Encrypts a secret with an AES-GCM key kept in the Android keystore and stores the Base64 IV and
 * ciphertext in private SharedPreferences; the same class also acts as a WebRTC SDP observer for a
 * PeerSession. In storage mode saveSecret writes iv and blob in one commit and loadSecret decrypts
 * them with the same key, wiping the stored values if decryption fails. In mode 3 a successful set
 * flushes queued ICE candidates and, when built with "offer", creates an answer through a mode 4
 * observer that hands the new SDP to a callback. Failed negotiation steps report a fixed message
 * through the session's status callback.
 */
package secure.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.util.Arrays;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import app.call.PeerSession;
import app.call.PeerSessionCallback;

/**
 * One class serving several roles chosen by mode: 5 is an encrypted preferences store, 3 and 4 are
 * WebRTC SDP observers. The meaning of alias and prefs changes with mode.
 */
public final class SecureKeyStore implements SdpObserver {
    /**
     * Keystore alias String in mode 5; the PeerSession in modes 3 and 4.
     */
    public final Object alias;
    /**
     * SharedPreferences in mode 5, a String compared with "offer" in mode 3, and a Function1 that
     * receives the created SDP in mode 4.
     */
    public final Object prefs;
    public final int mode;

    /**
     * The callbacks cast alias and prefs to the types their mode expects, so passing other types
     * fails with a ClassCastException when that callback runs.
     */
    public SecureKeyStore(Object alias, Object prefs, int mode) {
        this.mode = mode;
        this.alias = alias;
        this.prefs = prefs;
    }

    /**
     * Prefers the application context so the preferences are not tied to a short-lived context.
     * fileName names the preferences file and keyAlias the keystore alias.
     */
    public SecureKeyStore(Context context, String fileName, String keyAlias) {
        this.mode = 5;
        this.alias = keyAlias;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the AES key stored under alias in the Android keystore. On first use it generates a
     * 256-bit GCM key with no padding, for encrypting and decrypting.
     */
    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initializes the Android keystore without reading any file or password.
        keyStore.load(null);
        String keyAlias = (String) this.alias;
        Key key = keyStore.getKey(keyAlias, null);
        // An entry under this alias that is not a SecretKey counts as absent, so a new key is
        // generated under the same alias.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        SecretKey generatedKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generatedKey, "run(...)");
        return generatedKey;
    }

    @Override
    public final void onSetSuccess() {
        switch (this.mode) {
            case 3:
                PeerSession peerSession = (PeerSession) this.alias;
                // Flush the ICE candidates queued before the description was set
                synchronized (peerSession.pendingItems) {
                    peerSession.connected = true;
                    ArrayList pending = peerSession.pendingItems;
                    PeerConnection peerConnection = peerSession.peerConnection;
                    int size = pending.size();
                    for (int i = 0; i < size; i++) {
                        peerConnection.addIceCandidate((IceCandidate) pending.get(i));
                    }
                    peerSession.pendingItems.clear();
                }
                // Only an observer built with "offer" applies codec preferences and creates an
                // answer; its mode 4 observer passes the answer SDP to a PeerSessionCallback.
                if (((String) this.prefs).equals("offer")) {
                    peerSession.setVideoCodecPreferences();
                    PeerConnection peerConnection = peerSession.peerConnection;
                    peerConnection.createAnswer(new SecureKeyStore(peerSession, new PeerSessionCallback(peerSession, 1), 4), new MediaConstraints());
                    return;
                }
                return;
            default:
                return;
        }
    }

    public synchronized boolean clearAll() {
        // commit writes synchronously and returns whether it succeeded; it removes iv and blob but
        // leaves the keystore key in place.
        return ((SharedPreferences) this.prefs).edit().clear().commit();
    }

    public synchronized char[] loadSecret() {
        String iv = ((SharedPreferences) this.prefs).getString("iv", null);
        // Missing iv or blob means nothing is stored, and the result is an empty array, not null.
        if (iv == null) {
            return new char[0];
        }
        String blob = ((SharedPreferences) this.prefs).getString("blob", null);
        if (blob == null) {
            return new char[0];
        }
        byte[] plaintext = null;
        try {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length and the stored IV must match what saveSecret produced.
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
                byte[] decrypted = cipher.doFinal(Base64.decode(blob, Base64.NO_WRAP));
                plaintext = decrypted;
                Intrinsics.checkNotNull(decrypted);
                char[] charArray = new String(decrypted, Charsets.UTF_8).toCharArray();
                Intrinsics.checkNotNullExpressionValue(charArray, "toCharArray(...)");
                return charArray;
            } catch (Exception unused) {
                // Any failure, such as a regenerated key or data that fails the GCM tag check,
                // erases the stored values so later loads return empty.
                clearAll();
                return new char[0];
            }
        } finally {
            if (plaintext != null) {
                // The decrypted bytes are zeroed whether or not the conversion to chars succeeded.
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    @Override
    public final void onCreateFailure(String error) {
        // Mode 3 only checks the argument; any other mode also reports the failure message to the
        // session's status callback.
        switch (this.mode) {
            case 3:
                Intrinsics.checkNotNullParameter(error, "error");
                return;
            default:
                Intrinsics.checkNotNullParameter(error, "error");
                ((PeerSession) this.alias).status.invoke("视频协商失败，请重新连接");
                return;
        }
    }

    public synchronized boolean saveSecret(char[] secret) {
        // Saving an empty secret deletes the stored one instead of encrypting nothing.
        if (secret.length == 0) {
            return clearAll();
        }
        byte[] bytes = null;
        try {
            bytes = new String(secret).getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh one, which is stored beside the
            // ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] encrypted = cipher.doFinal(bytes);
            // iv and blob are written in one commit, so this method never leaves one without the
            // other, and the return value is commit's result.
            return ((SharedPreferences) this.prefs).edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).putString("blob", Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();
        } catch (Exception unused) {
            // An exception before the commit leaves the previously stored values untouched.
            return false;
        } finally {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    @Override
    public final void onSetFailure(String error) {
        // A failed set reports the same failure message in every mode.
        switch (this.mode) {
            case 3:
                Intrinsics.checkNotNullParameter(error, "error");
                ((PeerSession) this.alias).status.invoke("视频协商失败，请重新连接");
                return;
            default:
                Intrinsics.checkNotNullParameter(error, "error");

                ((PeerSession) this.alias).status.invoke("视频协商失败，请重新连接");
                return;
        }
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        switch (this.mode) {
            case 3:
                return;
            default:
                Intrinsics.checkNotNullParameter(sessionDescription, "sdp");
                // Once the session is closed, the created SDP is dropped instead of being passed
                // to the callback.
                if (((PeerSession) this.alias).closed.get()) {
                    return;
                }
                ((Function1) this.prefs).invoke(sessionDescription);
                return;
        }
    }

    private final void onReset() {
    }

    private final void handleDescription(SessionDescription sessionDescription) {
    }
}
