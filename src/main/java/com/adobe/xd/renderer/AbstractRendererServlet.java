/*
 * Base servlet for pages rendered from templates: subclasses call render with a template name and
 * context map, or renderError to turn an AdobeServerClientException into an error page. Both set
 * an HTML UTF-8 content type and write through the injected TemplateRenderer straight to the
 * response writer.
 */
package com.adobe.xd.renderer;

import com.adobe.xd.exceptions.AdobeServerClientException;
import com.adobe.xd.service.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractRendererServlet extends HttpServlet
{
    private final TemplateRenderer renderer;
    private final SecurityService securityService;

    private static final String RESPONSE_CONTENT_TYPE = "text/html;charset=utf-8";

    public AbstractRendererServlet(@ComponentImport TemplateRenderer renderer,
                                   SecurityService securityService)
    {
        this.renderer = renderer;
        this.securityService = securityService;
    }

    protected void render(String templateName, HttpServletResponse response, Map<String, Object> context)
            throws IOException
    {
        // The content type, with its charset, must be set before getWriter is called, or the
        // writer would not use UTF-8.
        response.setContentType(RESPONSE_CONTENT_TYPE);

        renderer.render(templateName, context, response.getWriter());
    }

    protected void renderError(AdobeServerClientException exception, HttpServletResponse response) throws IOException {
        response.setContentType(RESPONSE_CONTENT_TYPE);
        // The HTTP status comes from the exception's error code, so the error page is sent with
        // the same status as the failure.
        response.setStatus(exception.getErrorCode());

        Map<String, String> error = new HashMap<>();
        error.put("title", "Something went wrong");
        error.put("message", exception.getMessage());

        Map<String, Object> context = new HashMap<>();
        context.put("title", "Training App Error");
        context.put("error", error);

        renderer.render("templates/error-page.vm",
                context,
                response.getWriter());
    }
}
