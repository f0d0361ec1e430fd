/*
 * Builds TLS pieces from the JSSE factories. trustManagers turns a KeyStore into trust managers,
 * sslContext wraps key and trust managers in a TLS SSLContext, and the public methods combine the
 * two. Every checked failure is rethrown as IllegalStateException, so callers only see an
 * unchecked exception.
 */
package com.ft.login.http.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings: the system's trusted CAs by default, or given certificates and a client key.
 */
public class HttpsUtils {

    public static X509TrustManager getX509TrustManager() {
        // A null KeyStore makes the factory use the platform's default trusted CAs, and the first
        // manager it returns is taken as the X.509 one.
        return (X509TrustManager) trustManagers(null)[0];
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        // Presents no client key and trusts the platform CAs.
        return sslContext(null, new TrustManager[]{getX509TrustManager()}).getSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Trusts only the given X.509 certificates (the system's CAs when none are given) and, with a
     * BKS key file and its password, presents that client key.
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            KeyStore trustStore = null;
            if (certificates != null && certificates.length > 0) {
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty store, so only the certificates added below are
                // trusted.
                trustStore.load(null);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certificates.length; i++) {
                    Certificate certificate = factory.generateCertificate(certificates[i]);
                    // Each certificate is stored under its index as alias: "0", "1", and so on.
                    trustStore.setCertificateEntry(Integer.toString(i), certificate);
                    // The caller's streams are consumed and closed here once read.
                    certificates[i].close();
                }
            }
            KeyManager[] keyManagers = null;
            // Needs both the BKS stream and its password; if either is missing, no client key is
            // presented.
            if (bksFile != null && password != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                clientStore.load(bksFile, password.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks both the store and the key inside it.
                kmf.init(clientStore, password.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }
            // With no certificates trustStore is still null, which falls back to the platform CAs.
            return sslContext(keyManagers, trustManagers(trustStore)).getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static TrustManager[] trustManagers(KeyStore keyStore) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use its default randomness source.
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
