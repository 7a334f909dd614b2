/*
 * Builds the RestTemplate bean that the gateway uses to call the configured server URI. For an
 * https URI whose trusted CA certificate passes SecurityUtils validation, it sets up a TLS
 * SSLContext. That context uses a composite of the default trust manager and a custom one loaded
 * from the certificate location, and it sits inside a pooled Apache HttpClient with timeouts. In
 * every other case a plain RestTemplate is returned.
 */
package obvatia.rest.apigateway.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Provides RestTemplate for connection between API gateway and ABSSolute server.
 */
@Configuration
public class RestTemplateWithSSL {

    @Value("${abs.server.uri}")
    private String uri;
    /**
     * Falls back to null when the property is absent, and is then handed as-is to SecurityUtils
     * for validation and location lookup.
     */
    @Value("${abs.trusted.ca:#{null}}")
    private String trustedCA;
    /**
     * Read as whole seconds through Long.parseLong, so "30" gives 30-second timeouts. A
     * non-numeric value throws NumberFormatException while the bean is created, but only on the
     * https path.
     */
    @Value("${server.ssl.timeout}")
    private String serverSslTimeout;

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final TrustManagerService trustManagerService;

    public RestTemplateWithSSL(TrustManagerService trustManagerService) {
        this.trustManagerService = trustManagerService;
    }

    /**
     * Returns {@link RestTemplate} bean. For an https server URI with a valid trusted
     * certificate the template uses a TLS connection, otherwise a default template is returned.
     *
     * @return the bean can be autowired to request new information from server
     */
    @Bean
    public RestTemplate restTemplate() {
        if (uri.toLowerCase().startsWith("https")) {
            if (SecurityUtils.isCertificateValid(trustedCA, SecurityUtils.getCertificateLocation(trustedCA), logger)) {
                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    // Passing null key managers means no client certificate is presented; only
                    // server trust is customized.
                    sslContext.init(null, getTrustManagers(), new SecureRandom());
                } catch (final KeyManagementException | NoSuchAlgorithmException e) {
                    logger.error("Unable to initialize SSL context.", e);
                }

                SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
                final HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder
                        .create().setSSLSocketFactory(csf).build();

                // The same timeout value is used both for waiting on a response and for obtaining
                // a pooled connection.
                final RequestConfig requestConfig = RequestConfig.custom().setCookieSpec("relaxed")
                        .setResponseTimeout(Timeout.ofSeconds(Long.parseLong(serverSslTimeout)))
                        .setConnectionRequestTimeout(Timeout.ofSeconds(Long.parseLong(serverSslTimeout))).build();

                final ClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(HttpClients
                        .custom().setConnectionManager(connectionManager).setDefaultRequestConfig(requestConfig).build());
                return new RestTemplate(requestFactory);
            }
        } else {
            logger.warn("Connection between API Gateway and ABSSolute server is not secure!");
        }

        // Reached for non-https URIs and for https URIs whose certificate failed validation.
        return new RestTemplate();
    }

    /**
     * Returns a one-element array, so the SSLContext sees one trust manager that combines the
     * default and custom ones.
     */
    private TrustManager[] getTrustManagers() {
        return new TrustManager[]{new CompositeX509TrustManager(trustManagerService.getDefaultTrustManager(),
                trustManagerService.getCustomTrustManager(SecurityUtils.getCertificateLocation(trustedCA)))};
    }

}
