package com.adobe.xd;

import com.adobe.xd.service.SecurityService;
import com.adobe.xd.utils.AppUtils;
import com.adobe.xd.utils.KeyUtils;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.oauth.consumer.ConsumerService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Optional;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

/**
 * Holds plugin and user state in static fields, so every caller sees the values from the most
 * recent load or refreshUserData call.
 */
@Component
public class PluginConfiguration {
    private static Plugin jiraPlugin;
    private static TimeZone timeZone;
    private static String userId;
    private static String userKey;
    private static String aaid;
    private static String fullName;
    public static boolean isUserPresent;
    private static SecurityService securityService;
    private static TimeZoneService timeZoneService;
    private static Optional<ApplicationUser> loggedInUser;

    /**
     * The two services must be assigned before refreshUserData runs, because it calls both and
     * would throw NullPointerException while they are still null.
     */
    public static void load(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                            @ComponentImport ConsumerService consumerService,
                            @ComponentImport TimeZoneService timeZoneService,
                            SecurityService securityService) {

        KeyUtils.loadJiraConsumer(consumerService);
        PluginConfiguration.securityService = securityService;
        PluginConfiguration.timeZoneService = timeZoneService;
        refreshUserData();
    }

    public static void refreshUserData() {
        // With no logged-in user, userId, userKey, fullName and aaid keep the values from the last
        // call that had one.
        loggedInUser = securityService.getLoggedInUser();
        JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(loggedInUser.orElse(null));
        // Starts from the default zone and is replaced by the user's zone only when a user is
        // present.
        timeZone = timeZoneService.getDefaultTimeZoneInfo(jiraServiceContext).toTimeZone();
        isUserPresent = loggedInUser.isPresent();
        if (loggedInUser.isPresent()) {
            timeZone = timeZoneService.getUserTimeZoneInfo(jiraServiceContext).toTimeZone();
            userId = Long.toString(loggedInUser.get().getId());
            userKey = loggedInUser.get().getKey();
            fullName = loggedInUser.get().getDisplayName();
            // For example, user id 10001 gives "10001:" followed by the client key.
            aaid = userId + ":" + KeyUtils.getClientKey();
        }
    }

    public static TimeZone getUserTimeZone() {
        return timeZone;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserKey() {
        return userKey;
    }

    public static String getAaid() {
        return aaid;
    }

    public static String getFullName() { return  fullName; }

    public static String getPluginKey() {
        return AppUtils.getKey();
    }

    /**
     * Returns null until refreshUserData has run.
     */
    public static Optional<ApplicationUser> getLoggedInUser() {
        return loggedInUser;
    }

    public static Plugin getJiraPlugin() {
        return jiraPlugin;
    }

    public static void setJiraPlugin(Plugin jiraPlugin) {
        PluginConfiguration.jiraPlugin = jiraPlugin;
    }
}
