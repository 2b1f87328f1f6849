/*
 * Serves GET requests that resolve an XD share link to its metadata as JSON. The link parameter is
 * parsed into a path, view links are rewritten as prototype links, and the first path segment
 * decides the link type. Only spec or prototype paths whose metadata URL stays under the
 * configured API base are fetched. A 200 reply is wrapped with the link and type, and a 401 reply
 * becomes a locked placeholder. Every other outcome is an error object with a non-200 status.
 */
package com.adobe.xd.web.servlets;

import com.adobe.xd.utils.AppUtils;
import com.adobe.xd.utils.HostUtils;
import com.adobe.xd.utils.LinkMetadata;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FetchLinkServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(FetchLinkServlet.class);

    /**
     * Base URL of the metadata API, read when the servlet is constructed; both the request URL and
     * the isUnderApiUrl check use it.
     */
    private final String url = AppUtils.getAdobeUrl();
    private final HttpClient client;

    public FetchLinkServlet() {
        this.client = HttpClientBuilder.create().build();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String link = request.getParameter("link");
        String linkPath;
        try {
            URI uri = new URI(link);
            // Opaque URIs such as "mailto:x" have no path, so the scheme-specific part is used
            // instead.
            linkPath = null == uri.getPath() ? uri.getSchemeSpecificPart() : uri.getPath();
        } catch (URISyntaxException | NullPointerException e) {
            // A request without the link parameter is answered as a link that can't be parsed.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            log.error("Wrong link" + link, e);
            sendResponse(response, "{\"error\": {\"message\":\"Trouble during parsing.\"}}");
            return;
        }

        // replace changes every occurrence, so "/view/abc/" becomes "/prototype/abc/".
        if (linkPath.contains("view")) {
            linkPath =  linkPath.replace("view", "prototype");
        }
        String linkType = getLinkType(linkPath);
        String finalJson;

        response.setContentType("application/json");
        // The path is appended straight after the base, so the path "/prototype/abc/" targets the
        // base followed by "/prototype/abc/metadata".
        String fullRequestUrl = String.format("%s%smetadata", url, linkPath);
        // Both an unknown link type and a URL that leaves the API base fall through to the 404
        // branch.
        if (!linkType.equals("") && isUnderApiUrl(fullRequestUrl)) {
            response.setStatus(HttpServletResponse.SC_OK);
            HttpGet req = new HttpGet(fullRequestUrl);
            req.setHeader("x-api-key", AppUtils.getAdobeApiKey());
            HttpResponse resp;
            try {
                resp = client.execute(req);
            } catch (IOException e) {
                log.error("Whitelisting is not enabled");
                // A failed request, for example a refused connection, is answered with status 420
                // and an error body.
                response.setStatus(420);
                sendResponse(response, "{\"error\": {\"message\":\"Whitelisting is not enabled.\"}}");
                return;
            }
            int status = resp.getStatusLine().getStatusCode();
            HttpEntity entity = resp.getEntity();
            try {
                if (status == HttpServletResponse.SC_OK) {
                    // The API body is embedded as raw JSON while the link is quoted, giving
                    // {"metadata":…,"link":"…","linkType":"prototype"}.
                    finalJson = String.format("{\"metadata\":%s,\"link\":%s,\"linkType\":\"%s\"}", EntityUtils.toString(entity),
                            JSONObject.quote(link), linkType);
                } else if (status == HttpServletResponse.SC_UNAUTHORIZED) {
                    // A 401 means the link is private or password-protected, so a placeholder with
                    // the lock icon stands in for the metadata.
                    LinkMetadata data = getLinkMetaData(resp);
                    String name = linkType.equals("spec") ? data.getDesignMsg() : data.getPrototypeMsg();
                    String[] segments = linkPath.split("/");
                    // The id is the second path segment. For "/prototype/abc/", split gives "",
                    // "prototype", "abc", so the id is "abc". A path without it gives an empty id.
                    String metaJson = "{\"name\":\"".concat(name).concat("\",\"rendering\":{\"url\":\"")
                            .concat(HostUtils.getContextPath())
                            .concat("/download/resources/adobe-xd-jira/xd-images/LockIcon.png\"},\"publisher\":{\"displayName\":\"\"},\"lastupdated\":\"\",\"id\":").
                                    concat(JSONObject.quote(segments.length > 2 ? segments[2].trim() : ""))
                            .concat("}");
                    // authType tells the client which credentials the link needs: bearer or basic.
                    finalJson = String.format("{\"metadata\":%s,\"link\":%s,\"authType\":\"%s\",\"linkType\":\"%s\"}", metaJson,
                            JSONObject.quote(link), data.getAuthType(), linkType);

                } else {
                    log.error("error during sending request =" + fullRequestUrl + " status code =" + status);
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    finalJson = "{\"error\": {\"message\":\"Trouble during fetching link\"}}";
                }
            } finally {
                // Consuming the entity releases the connection back to the shared client, also when
                // a branch throws.
                EntityUtils.consume(entity);
            }

        } else {
            log.error("Link type is wrong");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            finalJson = "{\"error\": {\"message\":\"Trouble during fetching link\"}}";
        }
        sendResponse(response, finalJson);
    }

    /**
     * A leading slash makes the first split segment empty, so segments[1] is the first real
     * segment. "/spec/x" gives "spec", while "/other/x" or "" gives an empty type.
     */
    private String getLinkType(String uriPath) {
        String linkType = "";
        String[] segments = uriPath.split("/");
        switch (segments.length > 1 ? segments[1].trim() : "") {
            case "spec":
                linkType = "spec";
                break;
            case "prototype":
                linkType = "prototype";
                break;
            default:
                log.warn("Error during getting linktype form the link");
                break;
        }
        return linkType;
    }

    /**
     * True only when the target has the base's scheme (ignoring case), the same authority and a
     * path that starts with the base path. normalize removes "." and ".." segments first, so
     * "/api/../x" is judged as "/x". An unparsable URL gives false.
     */
    private boolean isUnderApiUrl(String requestUrl) {
        try {
            URI base = new URI(url);
            URI target = new URI(requestUrl).normalize();
            String basePath = base.getRawPath() == null ? "" : base.getRawPath();
            return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                    && base.getRawAuthority() != null && base.getRawAuthority().equals(target.getRawAuthority())
                    && target.getRawPath() != null && target.getRawPath().startsWith(basePath);
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    /**
     * The writer is closed after writing, and any failure is only logged, so callers get no error
     * back.
     */
    private void sendResponse(HttpServletResponse response, String body) {
        try(PrintWriter out = response.getWriter()) {
            out.print(body);
            out.flush();
        } catch (Exception e) {
            log.error("Troubles sending json with FetchLinkServlet", e);
        }
    }

    private LinkMetadata getLinkMetaData(HttpResponse response) {
        // A header value containing "basic" selects the password metadata, and any other value
        // selects private.
        String authenticate = response.getHeaders("www-authenticate")[0].getValue();
        LinkMetadata data;
        if (authenticate.contains("basic")) {
            data = LinkMetadata.XD_PASSWORD_LINK_METADATA;
        } else {
            data = LinkMetadata.XD_PRIVATE_LINK_METADATA;
        }
        return data;
    }
}
