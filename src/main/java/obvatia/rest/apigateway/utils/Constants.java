package obvatia.rest.apigateway.utils;

public class Constants {

    public static final String CONFIG_FILE_LOCATION = "config/application.properties";
    /**
     * This is the key name, not the password itself.
     */
    public static final String PROPERTY_SSL_KEYSTORE_PASSWORD = "server.ssl.key-store-password";

    private Constants() {
        // private constructor, this class should not be instantiated
    }
}
