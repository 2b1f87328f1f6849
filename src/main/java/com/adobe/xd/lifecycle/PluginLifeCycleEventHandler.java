/*
 * Carries out the work behind plugin lifecycle events, as driven by PluginLifeCycleEventListener.
 * onInstalled wires the shared application properties and the static PluginConfiguration from the
 * injected services. It then sends an install notification with the given failure flag.
 * onUninstalled only logs and sends an uninstall notification with the failure flag false.
 */
package com.adobe.xd.lifecycle;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.service.AdobeXdApiManager;
import com.adobe.xd.service.SecurityService;
import com.adobe.xd.utils.HostUtils;
import com.adobe.xd.utils.IngestEventConstants;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.oauth.consumer.ConsumerService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginLifeCycleEventHandler {
    private final static Logger log = LoggerFactory.getLogger(PluginLifeCycleEventHandler.class);

    @JiraImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @JiraImport
    private final ApplicationProperties applicationProperties;
    @JiraImport
    private final ConsumerService consumerService;
    @JiraImport
    private final TimeZoneService timeZoneService;
    private final SecurityService securityService;
    private final AdobeXdApiManager manager;

    @Autowired
    public PluginLifeCycleEventHandler(
            PluginSettingsFactory pluginSettingsFactory,
            ApplicationProperties applicationProperties,
            TimeZoneService timeZoneService,
            SecurityService securityService,
            ConsumerService consumerService,
            AdobeXdApiManager manager
    ) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.timeZoneService = timeZoneService;
        this.applicationProperties = applicationProperties;
        this.consumerService = consumerService;
        this.securityService = securityService;
        this.manager = manager;
    }

    /**
     * Handles installed event
     * Load data such as AAID, getUserId etc. to PluginConfiguration singleton
     * @param isFailure if failed - then true, else false
     */
    public void onInstalled(boolean isFailure) {

        // Both static setups run on every call, including the onInstalled(true) call after a
        // failed enable, so an exception here propagates before any notification is sent.
        HostUtils.setApplicationProperties(applicationProperties);
        // load assigns the security and time zone services before refreshing user data, so those
        // two arguments must be non-null.
        PluginConfiguration.load(
                pluginSettingsFactory,
                consumerService,
                timeZoneService,
                securityService
        );

        log.info("Install event happened");

        // The two middle arguments are null for lifecycle events; isFailure is true only when the
        // listener reports a failed enable.
        manager.notify(IngestEventConstants.INSTALL_PLUGIN, null, null, isFailure);
    }

    public void onUninstalled() {
        log.info("Uninstall event happened");

        manager.notify(IngestEventConstants.UNINSTALL_PLUGIN, null, null, false);
    }
}
