package com.adobe.xd.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

/**
 * Static holder for the host's application properties, set when the plugin is installed.
 */
public class HostUtils {

    private static ApplicationProperties applicationProperties;

    private HostUtils() {}

    public static void setApplicationProperties(ApplicationProperties applicationProperties) {
        HostUtils.applicationProperties = applicationProperties;
    }

    /**
     * The host's base URL relative to its server, for example "/jira".
     */
    public static String getContextPath() {
        return applicationProperties.getBaseUrl(UrlMode.RELATIVE);
    }
}
