/*
 * Builds X509 trust managers with the JDK's default TrustManagerFactory algorithm, either over the
 * platform's default trust store or over a fresh key store holding one CA certificate read from a
 * file. Both paths share one factory step, and any load or setup failure is rethrown as an
 * unchecked IllegalStateException.
 */
package obvatia.rest.apigateway.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.springframework.stereotype.Service;

/**
 * Provides trust managers for the ABSSolute server's certificate.
 */
@Service
public class TrustManagerService {

    public X509TrustManager getDefaultTrustManager() {
        return getTrustManager(null);
    }

    public X509TrustManager getCustomTrustManager(String certificateLocation) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, so the resulting manager trusts
            // only the one certificate added next.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", SecurityUtils.readCertificate(certificateLocation));
            return getTrustManager(keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load trusted CA " + certificateLocation, e);
        }
    }

    private X509TrustManager getTrustManager(KeyStore keyStore) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory fall back to the default trust store.
            factory.init(keyStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to initialize trust manager.", e);
        }
    }
}
