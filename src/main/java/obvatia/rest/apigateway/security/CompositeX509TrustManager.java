/*
 * Both check methods hand a lambda to one loop that tries each wrapped manager in constructor
 * order and stops at the first that accepts the chain. The accepted issuers are all the managers'
 * issuers joined in that same order, with duplicates kept.
 */
package obvatia.rest.apigateway.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain that any of its trust managers trusts, else throws the last failure.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final X509TrustManager[] trustManagers;

    public CompositeX509TrustManager(X509TrustManager... trustManagers) {
        this.trustManagers = trustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(trustManager -> trustManager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return Arrays.stream(trustManagers).flatMap(trustManager -> Arrays.stream(trustManager.getAcceptedIssuers()))
                .toArray(X509Certificate[]::new);
    }

    /**
     * A failure from an earlier manager is dropped once a later one succeeds, so only the last
     * exception can reach the caller; with no managers, last stays null and throwing it raises
     * NullPointerException.
     */
    private void check(Check check) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                check.run(trustManager);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Needed because the standard functional interfaces cannot throw the checked
     * CertificateException.
     */
    private interface Check {
        void run(X509TrustManager trustManager) throws CertificateException;
    }
}
