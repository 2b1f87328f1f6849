/*
 * Keeps the Jira OAuth consumer key in a static field, and getClientKey returns null until
 * loadJiraConsumer has run.
 */
package com.adobe.xd.utils;

import com.atlassian.oauth.Consumer;
import com.atlassian.oauth.consumer.ConsumerService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Strings;

public class KeyUtils {
    private static String clientKey;

    public static void loadJiraConsumer(@ComponentImport ConsumerService consumerService) {
        Consumer consumer = consumerService.getConsumer();
        // A null consumer key is stored as an empty string.
        clientKey = Strings.nullToEmpty(consumer.getKey());
    }

    public static String getClientKey() { return clientKey; }
}
