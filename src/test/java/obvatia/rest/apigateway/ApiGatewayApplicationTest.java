/*
 * Starts the gateway on a random port against a throwaway local HTTPS server, using self-signed
 * certificates made once by keytool. Checks that a call goes through only when the configured CA
 * matches a still-valid server certificate.
 */
package obvatia.rest.apigateway;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.hc.core5.ssl.SSLContexts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class ApiGatewayApplicationTest {

    private static String dir;

    @BeforeAll
    static void makeCertificates() throws Exception {
        System.setProperty("server.port", "0");
        // The trailing slash lets file names be appended directly to form paths.
        dir = Files.createTempDirectory("tls") + "/";
        String keytool = "keytool -storepass secret -keystore " + dir;
        String make = " -genkeypair -keyalg RSA -dname CN=localhost -ext san=dns:localhost -validity 1";
        // One day of validity starting two days ago gives a certificate that expired yesterday;
        // the localhost SAN lets hostname checks pass.
        String script = keytool + "valid.p12" + make + " && " + keytool + "expired.p12" + make + " -startdate -2d";
        // Each certificate is exported as a .crt file so it can serve as the trusted CA.
        script += " && for c in valid expired; do " + keytool + "$c.p12 -exportcert -file " + dir + "$c.crt; done";
        // Waits for the script so the key stores and certificates are written before any test
        // reads them.
        new ProcessBuilder("sh", "-c", script).start().waitFor();
    }

    @Test
    void startsWithShippedSettings() {
        // No arguments are passed, so only the shipped settings apply.
        try (ConfigurableApplicationContext context = SpringApplication.run(ApiGatewayApplication.class)) {
            assertInstanceOf(SimpleClientHttpRequestFactory.class,
                    context.getBean(RestTemplate.class).getRequestFactory());
        }
    }

    @Test
    void callsServerOnlyWithValidCa() {
        // The server has no context, so its answer is 404.
        assertThrows(HttpClientErrorException.NotFound.class, () -> call("valid", "valid.crt"));
        // This CA file does not exist, so the call must still fail.
        assertThrows(ResourceAccessException.class, () -> call("expired", "missing.crt"));
        // Trusting the expired certificate itself still yields an access error.
        assertThrows(ResourceAccessException.class, () -> call("expired", "expired.crt"));
    }

    private static void call(String key, String ca) throws Exception {
        char[] password = "secret".toCharArray();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        // Serves the chosen key pair over TLS; port 0 picks a free port, which is read back for
        // the URI.
        server.setHttpsConfigurator(new HttpsConfigurator(
                SSLContexts.custom().loadKeyMaterial(new File(dir + key + ".p12"), password, password).build()));
        server.start();
        String uri = "https://localhost:" + server.getAddress().getPort();
        try (ConfigurableApplicationContext context = SpringApplication.run(ApiGatewayApplication.class,
                "--abs.server.uri=" + uri, "--abs.trusted.ca=" + dir + ca)) {
            context.getBean(RestTemplate.class).getForObject(uri, String.class);
        } finally {
            // Runs even when the context or call fails, so no server is left listening.
            server.stop(0);
        }
    }
}
