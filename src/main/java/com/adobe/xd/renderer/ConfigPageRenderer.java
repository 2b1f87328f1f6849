/*
 * Serves the configuration page on GET: it gathers the current user's identifiers and the host and
 * plugin paths into a map, serializes that map to JSON, and hands it to the configuration template
 * as the single value xd-context. Any failure while building or rendering is rethrown as an
 * unchecked IllegalStateException.
 */
package com.adobe.xd.renderer;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.service.SecurityService;
import com.adobe.xd.utils.HostUtils;
import com.adobe.xd.utils.JsonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigPageRenderer extends AbstractRendererServlet
{

    private static final long serialVersionUID = 6917800660560978125L;
    private static final String CONFIG_PAGE_TEMPLATE = "templates/xd-jira-configure.vm";

    @Autowired
    public ConfigPageRenderer(@ComponentImport TemplateRenderer renderer, SecurityService securityService)
    {
        super(renderer, securityService);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            render(CONFIG_PAGE_TEMPLATE, response, buildContext());
        }catch (Exception e)
        {
            // doGet here declares no checked exceptions, so IOException and any other failure from
            // rendering is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> buildContext(){

        Map<String,Object> xdContext = new HashMap<>();
        // Called before the getters below so that they read freshly loaded user values.
        PluginConfiguration.refreshUserData();
        // With a context path of /jira and a plugin key k, this yields /jira/plugins/servlet/ac/k.
        String adobeBasePath = String.format("%s/plugins/servlet/ac/%s",
                HostUtils.getContextPath(),
                PluginConfiguration.getPluginKey());

        xdContext.put("userId", PluginConfiguration.getUserId());
        xdContext.put("userKey", PluginConfiguration.getUserKey());
        xdContext.put("aaid", PluginConfiguration.getAaid());
        xdContext.put("jiraBasePath", HostUtils.getContextPath());
        xdContext.put("adobeBasePath", adobeBasePath);

        Map<String, Object> pageContext = new HashMap<>();

        pageContext.put("xd-context", JsonUtils.toJson(xdContext));

        return pageContext;
    }
}
