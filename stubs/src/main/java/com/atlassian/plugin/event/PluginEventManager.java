// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.plugin.event;

public interface PluginEventManager {
    void register(Object listener);

    void unregister(Object listener);
}
