/*
 * Reads /application.properties from the classpath once, when the class is first used, and answers
 * every query from that shared Properties object: environment checks, feature flags and API
 * settings. All accessors are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.adobe.xd.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppUtils {

    private final static Properties properties = new Properties();

    private AppUtils() {}

    private static final String ENV = "spt.config.env";
    private static final String DEV_MODE = "spt.config.development.mode";

    static {
        // A read failure is rethrown as IllegalStateException, so class initialization fails and
        // no accessor can be used.
        try (InputStream stream = AppUtils.class.getResourceAsStream("/application.properties")) {
            properties.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches ignoring case, so "PROD" counts as prod, and a missing key gives false.
     */
    private static boolean checkProp(String key, String val) {
        String property = properties.getProperty(key);
        return property != null && property.equalsIgnoreCase(val);
    }

    public static boolean isDevModeOn() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value reads as off.
        return Boolean.parseBoolean(properties.getProperty(DEV_MODE));
    }

    public static boolean isLicensingEnabled() {
        return Boolean.parseBoolean(properties.getProperty("spt.config.licensing.enabled"));
    }

    public static boolean isDEV() {
        return checkProp(ENV, "dev");
    }

    public static boolean isSTG() {
        return checkProp(ENV, "stg");
    }

    public static boolean isPROD() {
        return checkProp(ENV, "prod");
    }

    public static String getAdobeUrl() {
        return properties.getProperty("xd.api.url");
    }

    public static String getAdobeApiKey() {
        return properties.getProperty("xd.api.key");
    }

    public static String getIngestUrl() {
        return properties.getProperty("xd.ingest.url");
    }

    public static String getIngestApiKey() {
        return properties.getProperty("xd.ingest.key");
    }

    public static String getKey() {
        return properties.getProperty("xd.key");
    }

    public static String getName() {
        return properties.getProperty("xd.name");
    }
}
