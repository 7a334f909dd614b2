package obvatia.rest.apigateway.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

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
        try (InputStream in = new FileInputStream(certificateLocation)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
            return getTrustManager(keyStore);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load trusted CA " + certificateLocation, e);
        }
    }

    private X509TrustManager getTrustManager(KeyStore keyStore) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to initialize trust manager.", e);
        }
    }
}
