package obvatia.rest.apigateway.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

import obvatia.rest.apigateway.utils.Constants;

public class SecurityUtils {

    private SecurityUtils() {
        // private constructor, this class should not be instantiated
    }

    /**
     * Returns the CA file's location, a bare name resolved beside the settings file; null when no CA is set.
     */
    public static String getCertificateLocation(String trustedCA) {
        return trustedCA == null ? null : Path.of(Constants.CONFIG_FILE_LOCATION).resolveSibling(trustedCA).toString();
    }

    /**
     * Returns true when the CA file holds a current X.509 certificate, else warns why.
     */
    public static boolean isCertificateValid(String trustedCA, String certificateLocation, Logger logger) {
        if (trustedCA == null) {
            logger.warn("No trusted CA is set.");
            return false;
        }
        try {
            readCertificate(certificateLocation).checkValidity();
            return true;
        } catch (IOException | GeneralSecurityException e) {
            logger.warn("Trusted CA {} is not valid: {}", certificateLocation, e.toString());
            return false;
        }
    }

    static X509Certificate readCertificate(String location) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(location)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
