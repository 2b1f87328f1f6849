/*
 * Spring bean that hooks this plugin into the plugin event bus: after construction it registers
 * itself with the PluginEventManager, and on destruction it unregisters. Enable and uninstall
 * events for this plugin's own key become installed or uninstalled status changes, and each change
 * is forwarded to PluginLifeCycleEventHandler. The current status and the registration flag are
 * static, so every instance of the class shares them and they survive the bean being rebuilt. A
 * failure while enabling is reported as a failed install, and the plugin is then disabled.
 */
package com.adobe.xd.lifecycle;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.lifecycle.events.EventType;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class PluginLifeCycleEventListener implements InitializingBean, DisposableBean {
    private final static Logger log = LoggerFactory.getLogger(PluginLifeCycleEventListener.class);

    /**
     * Static, so all instances of this class share one random id; it only tags log messages.
     */
    private static final String listenerId = UUID.randomUUID().toString();

    private final PluginLifeCycleEventHandler pluginLifeCycleEventHandler;
    private final PluginEventManager pluginEventManager;
    private final PluginController pluginController;

    /**
     * Null until the first status change; destroy reads it to avoid sending a second uninstall
     * notification.
     */
    private static EventType currentPluginStatus = null;
    /**
     * Shared guard that lets register and unregister act only when the flag says they should, even
     * across instances.
     */
    private static boolean registered = false;

    @Autowired
    public PluginLifeCycleEventListener(
            PluginLifeCycleEventHandler pluginLifeCycleEventHandler,
            @JiraImport PluginEventManager pluginEventManager,
            @JiraImport PluginController pluginController
    ) {
        this.pluginLifeCycleEventHandler = pluginLifeCycleEventHandler;
        this.pluginEventManager = pluginEventManager;
        this.pluginController = pluginController;
    }

    /**
     * Register PluginLifeCycleEventListener
     */
    @Override
    public void afterPropertiesSet() {
        log.debug(String.format("Building PluginLifeCycleEventListener %s\nCurrent pluginStatus = %s", listenerId, currentPluginStatus));

        register();
    }

    /**
     * On bean destruction, unregister the listener and handle the uninstall event
     */
    @Override
    public void destroy() {
        log.debug("Destroying PluginLifeCycleEventListener " + listenerId);

        unregister();
        // This runs on every bean destruction, not only on a real uninstall. It sends an uninstall
        // notification unless the uninstall event has already sent one.
        if (currentPluginStatus != EventType.uninstalled) {
            setPluginStatus(EventType.uninstalled);
        }
    }

    /**
     * Handles plugin enabled event
     */
    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        final String pluginKey = event.getPlugin().getKey();
        // The event manager delivers enable events for every plugin, so only this plugin's own key
        // is acted on.
        if (PluginConfiguration.getPluginKey().equals(pluginKey)) {
            log.debug("Handling PluginEnabledEvent");
            try {
                // Failures inside handle's status change arrive wrapped in IllegalStateException
                // and are caught below along with any other exception.
                handle(EventType.installed, event.getPlugin());
            } catch (Exception e) {
                log.error("Disabling plugin because of a failure during installation/enabling", e);

                // Reports the failed install before disabling. The plugin is disabled even if this
                // call throws.
                try {
                    // This reruns the configuration load and sends the install notification with
                    // the failure flag true.
                    pluginLifeCycleEventHandler.onInstalled(true);
                } finally {
                    pluginController.disablePlugin(pluginKey);
                }
            }
        }
    }

    /**
     * Handles plugin uninstall
     */
    @PluginEventListener
    public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
        if (PluginConfiguration.getPluginKey().equals(event.getPlugin().getKey())) {
            log.debug("Handling PluginUninstalledEvent");
            // Unlike the enable path, failures here are not caught and propagate to the event
            // manager.
            handle(EventType.uninstalled, event.getPlugin());
        }
    }

    /**
     * Change plugin status
     */
    private void handle(EventType nextPluginStatus, Plugin plugin) {
        Assert.notNull(nextPluginStatus, "EventType should not be null");
        log.info(String.format("Changing plugin status: %s -> %s", currentPluginStatus, nextPluginStatus));

        // The plugin is recorded before the status change, so it stays set even if the change then
        // fails.
        PluginConfiguration.setJiraPlugin(plugin);

        try {
            switch (nextPluginStatus) {
                case installed:
                    setPluginStatus(EventType.installed);
                    break;
                case uninstalled:
                    setPluginStatus(EventType.uninstalled);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported pluginStatus");
            }
        } catch (Exception e) {
            log.error("Failed to change plugin status", e);
            // Both handler failures and the unsupported-type case surface as this single exception
            // type.
            throw new IllegalStateException("Failed to change plugin status with exception", e);
        }
    }

    /**
     * Dispatch plugin status changed event to appropriate handler
     */
    private void setPluginStatus(EventType nextPluginStatus) {
        log.debug(String.format("Changing plugin status: %s -> %s", currentPluginStatus, nextPluginStatus));
        // The status is stored before the handler runs, so it keeps the new value even when the
        // handler throws; a failed uninstall notification still stops destroy from sending
        // another.
        currentPluginStatus = nextPluginStatus;

        switch (currentPluginStatus) {
            case installed:
                pluginLifeCycleEventHandler.onInstalled(false);
                break;
            case uninstalled:
                pluginLifeCycleEventHandler.onUninstalled();
                break;
            default:
                // Reached for any EventType constant other than installed and uninstalled.
                throw new IllegalArgumentException("Unsupported pluginStatus");
        }
    }

    private void register() {
        try {
            // Once the flag is set, later calls on any instance skip registration until unregister
            // clears it.
            if (!registered) {
                log.info("Registering PluginLifeCycleEventListener " + listenerId);
                pluginEventManager.register(this);
                registered = true;
            }
        } catch (Exception e) {
            // Failures are only logged, so bean creation goes on; the flag stays false, so a later
            // register call tries again.
            log.error("Failed to register PluginLifeCycleEventListener " + listenerId, e);
        }
    }

    private void unregister() {
        try {
            if (registered) {
                log.info("Unregistering PluginLifeCycleEventListener " + listenerId);
                pluginEventManager.unregister(this);
                registered = false;
            }
        } catch (Exception e) {
            // As with register, a failure is only logged, and the flag stays true.
            log.error("Failed to unregister PluginLifeCycleEventListener " + listenerId, e);
        }
    }
}
