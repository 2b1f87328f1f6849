/*
 * Renders the issue input panel as a web panel: render builds a context from the issue in the
 * supplied map and from the current user's data, then writes a fixed template to the given writer.
 * Only full rendering is supported, and both fragment methods throw UnsupportedOperationException.
 * The template gets the JSON-encoded user and issue data as xd-context, plus the Jira base path as
 * a plain value.
 */
package com.adobe.xd.renderer;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.utils.HostUtils;
import com.adobe.xd.utils.JsonUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.renderer.RendererException;
import com.atlassian.plugin.web.renderer.WebPanelRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class InputPanelRenderer implements WebPanelRenderer
{
    private final TemplateRenderer renderer;

    @Autowired
    public InputPanelRenderer(@ComponentImport TemplateRenderer renderer)
    {
        this.renderer = renderer;
    }

    @Override
    public String getResourceType()
    {
        // The resource type is the plugin key followed by -input-panel; for example, key k gives
        // k-input-panel.
        return PluginConfiguration.getPluginKey() + "-input-panel";
    }

    @Override
    public void render(String templateName, Plugin plugin, Map<String, Object> context, Writer writer) throws RendererException
    {
        try
        {
            // The templateName and plugin arguments are not used, because the panel template is
            // fixed in the private overload below.
            render(writer, buildContext(context));
        }catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void render(Writer writer, Map<String, Object> context) throws IOException
    {
        renderer.render("templates/xd-input-panel.vm", context, writer);
    }

    @Override
    public String renderFragment(String fragment, Plugin plugin, Map<String, Object> context) throws RendererException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderFragment(Writer writer, String fragment, Plugin plugin, Map<String, Object> context) throws RendererException
    {
        throw new UnsupportedOperationException();
    }

    private Map<String,Object> buildContext(Map<String, Object> context){
        Map<String,Object> xdContext = new HashMap<>();

        // The caller's context must hold an Issue under the key issue, since its key is read
        // below.
        Issue issue = (Issue) context.get("issue");

        String adobeBasePath = String.format("%s/plugins/servlet/ac/%s",
                HostUtils.getContextPath(),
                PluginConfiguration.getPluginKey());
        // Called before the user getters so that they read freshly loaded values.
        PluginConfiguration.refreshUserData();
        xdContext.put("userId", PluginConfiguration.getUserId());
        xdContext.put("userKey", PluginConfiguration.getUserKey());
        xdContext.put("aaid", PluginConfiguration.getAaid());
        xdContext.put("fullName", PluginConfiguration.getFullName());
        xdContext.put("issue", issue.getKey());
        xdContext.put("jiraBasePath", HostUtils.getContextPath());
        xdContext.put("adobeBasePath", adobeBasePath);

        Map<String, Object> pageContext = new HashMap<>();

        pageContext.put("xd-context", JsonUtils.toJson(xdContext));
        // The base path is also put outside the JSON so the template can use it directly.
        pageContext.put("jiraBasePath", HostUtils.getContextPath());

        return pageContext;
    }
}
