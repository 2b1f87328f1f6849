/*
 * Serves the get-started page on GET by rendering its template with an empty context map, so the
 * template receives no values.
 */
package com.adobe.xd.renderer;

import com.adobe.xd.service.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetStardedPageRenderer extends AbstractRendererServlet
{
    @Autowired
    public GetStardedPageRenderer(@ComponentImport TemplateRenderer renderer, SecurityService securityService)
    {
        super(renderer, securityService);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            render("templates/xd-getstarted.vm", response, new HashMap<>());
        }catch (Exception e)
        {
            // Checked exceptions from rendering are wrapped as IllegalStateException because doGet
            // here declares none, so any failure surfaces as an unchecked error.
            throw new IllegalStateException(e);
        }
    }
}
