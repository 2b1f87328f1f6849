/*
 * Receives UI analytics events as JSON over POST and forwards them to the ingest manager. The body
 * must carry eventType and isFailure, or the request is rejected with 400; content and link are
 * optional. The event name is matched to an IngestEventConstants constant. The user agent and user
 * data are then refreshed, and notify is called before the success reply.
 */
package com.adobe.xd.web.servlets;

import com.adobe.xd.PluginConfiguration;
import com.adobe.xd.service.impl.AdobeXdApiManagerIngestImpl;
import com.adobe.xd.utils.IngestEventConstants;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IngestionServlet extends HttpServlet {

    private final AdobeXdApiManagerIngestImpl xdApiManager;

    private static final Logger log = LoggerFactory.getLogger(IngestionServlet.class);

    @Autowired
    public IngestionServlet(AdobeXdApiManagerIngestImpl xdApiManager) {
        this.xdApiManager = xdApiManager;
    }

    protected void doPost(final HttpServletRequest req,
                          final HttpServletResponse resp) {
        JSONObject object;
        JSONObject content = null;
        String ingestType;
        String link = null;
        boolean isFailure = false;

        try (InputStream stream = req.getInputStream()){
             object = new JSONObject(IOUtils.toString(stream, "UTF-8"));
             ingestType = (String) object.get("eventType");
             // eventType has the form "prefix:NAME", so "xd:ATTACH_LINK" yields "ATTACH_LINK"; a
             // value without a colon throws and ends in the 400 reply.
             ingestType = ingestType.split(":")[1];
             isFailure = object.getBoolean("isFailure");
        } catch (Exception e) {
            log.error("Troubles parsing ingestion event json", e);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            sendResponse("{\"error\":\"Wrong incoming json message\"}", resp);
            return;
        }

        try {
            // content is a string holding JSON and is parsed a second time. If it is missing, link
            // stays null too; if only link is missing, content is kept.
            content = new JSONObject(object.getString("content"));
            link = object.getString("link");
        } catch (JSONException e) {
            log.info("Ingest without content");
        }

        IngestEventConstants eventType = null;
        // A name with no matching constant leaves eventType null, and it is still passed to
        // notify.
        for (IngestEventConstants event : IngestEventConstants.values()) {
            if (event.name().equals(ingestType)) {
                eventType = event; break;
            }
        }
        xdApiManager.setUserAgent(req.getHeader("user-agent"));
        // The event carries this request's user and time zone.
        PluginConfiguration.refreshUserData();
        xdApiManager.notify(eventType, content, link, isFailure);
        resp.setStatus(HttpServletResponse.SC_OK);
        sendResponse("{\"success\":\"Ingest event sent successfully!\"}", resp);
    }

    /**
     * Always sets the JSON content type, and write failures are only logged.
     */
    private void sendResponse(String jsonObject, HttpServletResponse resp) {
        resp.setContentType("application/json");
        try (PrintWriter out = resp.getWriter()) {
            out.print(jsonObject);
            out.flush();
        } catch (IOException e) {
            log.error("Troubles sending response to the ingestion servlet", e);
        }
    }
}
