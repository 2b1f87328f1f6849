// Stand-in for Jira's API, written for this plugin: only the members that the plugin and the stand-in host call.
package com.atlassian.plugin.web.renderer;

import com.atlassian.plugin.Plugin;

import java.io.Writer;
import java.util.Map;

public interface WebPanelRenderer {
    String getResourceType();

    void render(String templateName, Plugin plugin, Map<String, Object> context, Writer writer) throws RendererException;

    String renderFragment(String fragment, Plugin plugin, Map<String, Object> context) throws RendererException;

    void renderFragment(Writer writer, String fragment, Plugin plugin, Map<String, Object> context) throws RendererException;
}
