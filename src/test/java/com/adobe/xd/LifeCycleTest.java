package com.adobe.xd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.xd.lifecycle.PluginLifeCycleEventHandler;
import com.adobe.xd.lifecycle.PluginLifeCycleEventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.JiraHost;
import standin.XdServices;

class LifeCycleTest {

    /**
     * Counts only events whose data carries that workflow; an event without a data object would
     * make getJSONObject throw.
     */
    private static long countEvents(XdServices xd, String workflow) {
        return xd.getEvents().stream().filter(event -> event.getJSONObject("data").getString("event.workflow").equals(workflow)).count();
    }

    @Test
    void installPostsAnInstallEventAndUninstallPostsAnUninstallEvent() throws Exception {
        // The services must be up before the host starts, because JiraHost.start publishes the
        // enable event that makes the plugin post its install event at once.
        XdServices xd = XdServices.start(XdServices.PORT);
        JiraHost host = JiraHost.start(2990);
        try {
            // Exactly one event is expected: the install that start() caused.
            assertEquals(1, xd.getEvents().size());
            JSONObject install = xd.getEvents().get(0);
            // Nobody is logged in: the host's default time zone, and no client id.
            assertTrue(install.getString("time").endsWith("+0530"), install.getString("time"));
            JSONObject data = install.getJSONObject("data");
            assertEquals("Install", data.getString("event.workflow"));
            assertEquals("click", data.getString("event.type"));
            assertEquals("install", data.getString("event.subtype"));
            assertEquals("plugin-install", data.getString("event.value"));
            assertEquals("1.0.0", data.getString("source.version"));
            assertFalse(data.has("source.client_id"));
            assertFalse(data.has("event.error_type"));

            // The host treats a DELETE on this path, the plugin key followed by "-key", as an
            // uninstall: it publishes PluginUninstalledEvent, disables the plugin and answers 204.
            HttpRequest uninstall = HttpRequest.newBuilder(
                    URI.create("http://localhost:2990/jira/rest/plugins/1.0/adobe-xd-jira-key")).DELETE().build();
            assertEquals(204, HttpClient.newHttpClient().send(uninstall, HttpResponse.BodyHandlers.discarding()).statusCode());
            // From the uninstall event; the listener's destroy, when the context closes, sends no second one.
            assertEquals(1, countEvents(xd, "Uninstall"));
            // Disabling clears the host's servlet table, so a page that opened before now falls
            // through to 404.
            assertEquals(404, PluginJobsTest.request(null, PluginJobsTest.SERVLETS + "get-started", null).statusCode());
            // The listener is unregistered: a later enable event reaches nobody.
            host.publish(new PluginEnabledEvent(host));
            // The count stays at the single install event seen at start.
            assertEquals(1, countEvents(xd, "Install"));
        } finally {
            host.stop();
            xd.stop();
        }
    }

    @Test
    void failedInstallIsReportedAndDisablesThePlugin() {
        List<Boolean> installs = new ArrayList<>();
        List<String> disabled = new ArrayList<>();
        // The six collaborators can be null here only because onInstalled, the one method this
        // test reaches, is overridden.
        PluginLifeCycleEventHandler handler = new PluginLifeCycleEventHandler(null, null, null, null, null, null) {
            @Override
            public void onInstalled(boolean isFailure) {
                installs.add(isFailure);
                // The configuration load fails again when the failure is reported.
                throw new IllegalStateException("install failed");
            }
        };
        // disabled::add records each plugin key that the listener asks to be disabled.
        PluginLifeCycleEventListener listener = new PluginLifeCycleEventListener(handler, null, disabled::add);

        listener.onPluginEnabled(new PluginEnabledEvent(plugin("another-plugin")));
        // An enable event for another plugin's key must not start an install.
        assertEquals(List.of(), installs);

        // Expected order: the install runs with false, fails, is reported with true, fails again,
        // the plugin is disabled, and the second exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> listener.onPluginEnabled(new PluginEnabledEvent(plugin("adobe-xd-jira"))));
        assertEquals(List.of(false, true), installs);
        assertEquals(List.of("adobe-xd-jira"), disabled);
    }

    /**
     * Only the key and the version "1.0.0" are given; these are the two members the Plugin
     * interface declares.
     */
    private static Plugin plugin(String key) {
        return new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return new PluginInformation("1.0.0");
            }
        };
    }
}
