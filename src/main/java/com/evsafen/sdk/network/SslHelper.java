/*
 * Builds the TLS socket factory and the trust manager for HTTPS connections. The factory pairs key
 * managers from a key store, fetched from CrashHandler and cached, with a trust manager that first
 * asks the platform's default trust manager. When the default rejects a server chain, the chain is
 * accepted only if the SHA-256 digest of the leaf certificate matches one of the hex pins given to
 * setPins. The pins live in a static field read at check time, so pins set after the factory is
 * built still apply to later handshakes.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslHelper {
    /**
     * Lowercase hex SHA-256 digests of whole encoded certificates; null turns the pin fallback
     * off.
     */
    private static String[] pins;
    private static KeyStore keyStore;

    /**
     * Each call builds a fresh SSLContext; errors inside are logged rather than thrown.
     */
    public static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        return createSocketFactory();
    }

    public static KeyStore getKeyStore() {
        // Cached on first use; if CrashHandler returns null, the lookup is repeated on every call.
        if (keyStore  == null) {
            keyStore = CrashHandler.getKeyStore();
        }
        return keyStore;
    }

    private static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory factory = null;
        SSLContext context = null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(getKeyStore(), "".toCharArray());

            context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider pick its default source of randomness.
            context.init(kmf.getKeyManagers(), new TrustManager[]{ createTrustManager()}, null);
        } catch (Exception e) {
            Logger.error("https", e.getMessage(), e);
        }
        // When SSLContext.getInstance itself failed, context is still null and the method returns
        // null.
        return context != null ? context.getSocketFactory() : factory;
    }

    public static void setPins(final String[] sha256pins) {
        // Stores the array reference; each server check reads whatever array is set at that
        // moment.
        pins = sha256pins;
    };

    /**
     * The same server check the socket factory uses; OkHttp needs it beside a custom factory.
     */
    public static X509TrustManager getTrustManager() {
        // Returns a new wrapper on each call, built on a freshly initialised default trust
        // manager.
        return createTrustManager();
    }

    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trusted CAs.
            factory.init((KeyStore) null);

            TrustManager[] trustManagers = factory.getTrustManagers();
            // Exactly one X509TrustManager is required, because the wrapper below delegates to a
            // single instance.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }

            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        X509Certificate[] x509Certificates, String s)
                        throws CertificateException {
                    defaultTrustManager.checkClientTrusted(x509Certificates, s);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // Chains the platform accepts never reach the pin check.
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        // Fall back to the configured SHA-256 pins of the leaf certificate
                        if (pins != null) {
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                // The digest covers the whole DER-encoded leaf certificate, not
                                // only its public key, so a pin matches one exact certificate.
                                byte[] key = chain[0].getEncoded();
                                byte[] cerKey = digest.digest(key);
                                boolean isValidPin = false;
                                for (String pin : pins) {
                                    // A pin that is not valid lowercase hex becomes null, and
                                    // Arrays.equals never matches null against the 32-byte digest.
                                    byte[] expectedPin = hexToBytes(pin);
                                    if (Arrays.equals(cerKey, expectedPin)) {
                                        isValidPin = true;
                                        break;
                                    }
                                }

                                // On a match the chain is accepted; any exception during hashing
                                // falls through to the rethrow below.
                                if (isValidPin) {
                                    return;
                                }
                            } catch (Exception e) {

                            }
                        }
                        // No pins, no matching pin or a hashing error all end here, rethrowing the
                        // platform's original CertificateException.
                        throw ce;
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        } catch (GeneralSecurityException e) {
            // A failure to set up the platform trust managers surfaces as an unchecked
            // AssertionError.
            throw new AssertionError();
        }
    }

    /**
     * Decodes hex two characters per byte, e.g. "a3" gives high 10 and low 3, so (10 << 4) | 3 =
     * 163, stored as byte -93. Only lowercase digits are accepted; any other character returns
     * null. A trailing odd character is ignored because the byte count is length / 2.
     */
    private static byte[] hexToBytes(String s) {
        // Null, empty or blank input yields null.
        if (null == s || s.trim().length() == 0) {
            return null;
        }

        int high;
        int low;
        int p;
        byte[] bytes = new byte[s.length() / 2];
        char[] hexChars = s.toCharArray();
        String nums = "0123456789abcdef";
        for (int i = 0, c = 0; i < bytes.length; i++, c++) {
            p = 2 * c;

            high = nums.indexOf(hexChars[p]);
            low = nums.indexOf(hexChars[p+1]);

            if (high == -1 || low == -1) {
                return null;
            }

            bytes[i] = (byte)((high << 4) | low);
        }

        return bytes;
    }
}
