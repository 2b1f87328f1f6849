package com.adobe.xd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.xd.service.SecurityService;
import com.atlassian.jira.component.ComponentAccessor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.JiraHost;
import standin.XdServices;

/**
 * Each job of the plugin as its users start it: loaded by the Jira stand-in and reached over HTTP,
 * with the outside services' stand-in running.
 */
class PluginJobsTest {
    /**
     * The host looks servlets up by exact url-pattern after /plugins/servlet, so each path built
     * from this must match a descriptor pattern exactly; a query string is not part of that path.
     */
    static final String SERVLETS = "/plugins/servlet/ac/adobe-xd-jira/";
    /**
     * The ingest test expects source.os to start with Windows and source.platform to be Win, both
     * taken from this header.
     */
    static final String WINDOWS_CHROME =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Expected ids are the user id, a colon and this key, so it must match the consumer key the
     * host serves.
     */
    static final String CLIENT_KEY = "jira:standin-4f2a";

    /**
     * Static and shared by every test; some tests replace xd after stopping it.
     */
    static XdServices xd;
    static JiraHost host;

    @BeforeAll
    static void start() throws Exception {
        xd = XdServices.start(XdServices.PORT);
        host = JiraHost.start(2990);
    }

    @AfterAll
    static void stop() {
        host.stop();
        xd.stop();
    }

    /** Sends a GET, or a POST when there is a body, as the user (whose password is the username) or anonymously. */
    static HttpResponse<String> request(String user, String path, String body) throws Exception {
        // The 20-second timeout makes a hung plugin fail the test instead of blocking it.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:2990/jira" + path))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", WINDOWS_CHROME);
        if (user != null) {
            String credentials = user + ":" + user;
            // The host decodes this header and answers 401 if the user is unknown or the password
            // differs.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        if (body != null) {
            // Without a body the builder's default method, GET, is used.
            request.POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> fetchLink(String link) throws Exception {
        // The link is URL-encoded as one query value, so a link such as "not a link" arrives
        // whole.
        return request(null, SERVLETS + "fetch-link?link=" + URLEncoder.encode(link, StandardCharsets.UTF_8), null);
    }

    static JSONObject xdContext(String html) {
        // The lazy group stops at the first </script>, so only the JSON inside the xd-context
        // element is parsed.
        Matcher matcher = Pattern.compile("id=\"xd-context\">(.*?)</script>").matcher(html);
        assertTrue(matcher.find(), html);
        return new JSONObject(matcher.group(1));
    }

    static JSONObject lastEvent() {
        List<JSONObject> events = xd.getEvents();
        // This is the newest event, which holds because each request completes before the next one
        // is sent.
        return events.get(events.size() - 1);
    }

    @Test
    void fetchLinkAnswersTheDocumentsMetadata() throws Exception {
        // A /view/ link is expected to give linkType prototype, a /spec/ link spec, and in both
        // the id comes from the path segment that follows.
        HttpResponse<String> response = fetchLink("https://designs.example/view/proto-public/");
        assertEquals(200, response.statusCode());
        JSONObject answer = new JSONObject(response.body());
        assertEquals("prototype", answer.getString("linkType"));
        assertEquals("https://designs.example/view/proto-public/", answer.getString("link"));
        JSONObject metadata = answer.getJSONObject("metadata");
        assertEquals("proto-public", metadata.getString("id"));
        assertEquals("Checkout flow", metadata.getString("name"));
        assertEquals("Pat Designer", metadata.getJSONObject("publisher").getString("displayName"));

        answer = new JSONObject(fetchLink("https://designs.example/spec/spec-public/").body());
        assertEquals("spec", answer.getString("linkType"));
        assertEquals("Checkout specs", answer.getJSONObject("metadata").getString("name"));
    }

    @Test
    void fetchLinkGivesALockedPlaceholderForProtectedDocuments() throws Exception {
        // A protected document gives no real metadata, only its authType, name, id and a lock icon
        // in place of a preview.
        JSONObject answer = new JSONObject(fetchLink("https://designs.example/view/proto-private/").body());
        assertEquals("bearer", answer.getString("authType"));
        assertEquals("Private prototype", answer.getJSONObject("metadata").getString("name"));
        assertEquals("proto-private", answer.getJSONObject("metadata").getString("id"));
        String lockIcon = answer.getJSONObject("metadata").getJSONObject("rendering").getString("url");
        assertEquals("/jira/download/resources/adobe-xd-jira/xd-images/LockIcon.png", lockIcon);

        // The "/jira" prefix is stripped because request() adds the context path itself; the host
        // then guesses the content type from the .png name.
        HttpResponse<String> icon = request(null, lockIcon.substring("/jira".length()), null);
        assertEquals(200, icon.statusCode());
        assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(""));

        answer = new JSONObject(fetchLink("https://designs.example/spec/spec-password/").body());
        assertEquals("basic", answer.getString("authType"));
        assertEquals("Password-protected design specs", answer.getJSONObject("metadata").getString("name"));
    }

    @Test
    void fetchLinkAnswers404ForLinksItCannotServe() throws Exception {
        // In turn: an id the API does not know, an unsupported path segment, a path that climbs
        // out with "..", and text that is no URL at all.
        for (String link : new String[] {"https://designs.example/view/unknown-id/", "https://designs.example/board/proto-public/",
                "https://designs.example/spec/../../elsewhere/", "not a link"}) {
            HttpResponse<String> response = fetchLink(link);
            assertEquals(404, response.statusCode(), link);
            assertTrue(new JSONObject(response.body()).getJSONObject("error").has("message"), link);
        }
    }

    @Test
    void fetchLinkAnswers420WhenTheApiIsUnreachable() throws Exception {
        // With the metadata API down the plugin is expected to answer 420; the finally block
        // restarts xd for later tests.
        xd.stop();
        try {
            HttpResponse<String> response = fetchLink("https://designs.example/view/proto-public/");
            assertEquals(420, response.statusCode());
            assertTrue(new JSONObject(response.body()).has("error"));
        } finally {
            xd = XdServices.start(XdServices.PORT);
        }
    }

    @Test
    void fetchLinkReleasesTheConnectionWhenA401CannotBeRead() throws Exception {
        xd.stop();
        // A metadata API that answers 401 without a www-authenticate header.
        HttpServer unauthorized = HttpServer.create(new InetSocketAddress("localhost", XdServices.PORT), 0);
        unauthorized.createContext("/", exchange -> {
            // The 2-byte length matches the "{}" body written next.
            exchange.sendResponseHeaders(401, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        unauthorized.start();
        try {
            // More requests than the plugin's client pools per route: each must give its connection back.
            for (int i = 0; i < 3; i++) {
                // Each of these unreadable 401s is expected to become a 500.
                assertEquals(500, fetchLink("https://designs.example/view/proto-private/").statusCode());
            }
        } finally {
            unauthorized.stop(0);
            xd = XdServices.start(XdServices.PORT);
        }
        // A normal fetch still works afterwards, which it could not do if the failed requests had
        // kept their pooled connections.
        assertEquals(200, fetchLink("https://designs.example/view/proto-public/").statusCode());
    }

    @Test
    void ingestForwardsTheEventWithTheUsersData() throws Exception {
        // content is a JSON string inside the JSON body, so its quotes are escaped twice.
        String body = "{\"eventType\":\"xd:ATTACH_LINK\",\"isFailure\":false,"
                + "\"content\":\"{\\\"contentID\\\":\\\"c-1\\\",\\\"contentType\\\":\\\"design\\\"}\","
                + "\"link\":\"https://designs.example/spec/spec-public/\"}";
        HttpResponse<String> response = request("dev", SERVLETS + "ingest", body);
        assertEquals(200, response.statusCode());
        JSONObject event = lastEvent();
        // The offset comes from dev's own time zone, not the host default (+0530) that the
        // anonymous install event in LifeCycleTest uses.
        assertTrue(event.getString("time").endsWith("+0900"), event.getString("time"));
        JSONObject data = event.getJSONObject("data");
        assertEquals("Share Link", data.getString("event.workflow"));
        assertEquals("attach-link", data.getString("event.value"));
        // The client id is the user id 10001, a colon and the consumer key; the device guid is the
        // user id alone.
        assertEquals("10001:" + CLIENT_KEY, data.getString("source.client_id"));
        assertEquals("10001", data.getString("event.device_guid"));
        assertTrue(data.getString("source.os").startsWith("Windows"));
        assertEquals("Win", data.getString("source.platform"));
        assertEquals("c-1", data.getString("content.id"));
        assertEquals("design", data.getString("content.type"));
        // The category is taken from the link's /spec/ segment, not from the content.
        assertEquals("spec", data.getString("content.category"));
        assertEquals("1.0.0", data.getString("source.version"));
        assertFalse(data.has("event.error_type"));

        // A failed event is expected to carry error_type "string" and, for xd:REMOVE_LINK, the
        // description remove-link-failed; with no content sent there is no content.id.
        request("dev", SERVLETS + "ingest", "{\"eventType\":\"xd:REMOVE_LINK\",\"isFailure\":true}");
        data = lastEvent().getJSONObject("data");
        assertEquals("string", data.getString("event.error_type"));
        assertEquals("remove-link-failed", data.getString("event.error_desc"));
        assertFalse(data.has("content.id"));

        // An anonymous request still posts its event, but without a client id.
        request(null, SERVLETS + "ingest", "{\"eventType\":\"xd:LEARN_MORE\",\"isFailure\":false}");
        assertFalse(lastEvent().getJSONObject("data").has("source.client_id"));
    }

    @Test
    void ingestRefusesABodyItCannotRead() throws Exception {
        // Taking the count first proves that a refused body posts nothing: the first body has no
        // eventType, the second an eventType without the "xd:" prefix.
        int received = xd.getEvents().size();
        assertEquals(400, request("dev", SERVLETS + "ingest", "{\"isFailure\":false}").statusCode());
        assertEquals(400, request("dev", SERVLETS + "ingest", "{\"eventType\":\"ATTACH_LINK\",\"isFailure\":false}").statusCode());
        assertEquals(received, xd.getEvents().size());
    }

    @Test
    void configurationPageCarriesTheUsersContext() throws Exception {
        // admin is user 10000 in the host's data, which gives the ids checked below.
        HttpResponse<String> response = request("admin", SERVLETS + "configure", null);
        assertEquals(200, response.statusCode());
        JSONObject context = xdContext(response.body());
        assertEquals("10000", context.getString("userId"));
        assertEquals("JIRAUSER10000", context.getString("userKey"));
        assertEquals("10000:" + CLIENT_KEY, context.getString("aaid"));
        assertEquals("/jira", context.getString("jiraBasePath"));
        // The plugin's base path is expected to be the host's context path followed by the servlet
        // prefix and the plugin key.
        assertEquals("/jira/plugins/servlet/ac/adobe-xd-jira", context.getString("adobeBasePath"));
    }

    @Test
    void getStartedPageOpens() throws Exception {
        HttpResponse<String> response = request(null, SERVLETS + "get-started", null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Get started"));
    }

    @Test
    void issuePageShowsTheInputPanel() throws Exception {
        // The page is the host's view-issue page, which renders each web panel whose condition
        // passes; ON-1 belongs to a project where the panel is enabled.
        String page = request("dev", "/browse/ON-1", null).body();
        assertTrue(page.contains("data-jira-base-path=\"/jira\""), page);
        JSONObject context = xdContext(page);
        assertEquals("ON-1", context.getString("issue"));
        assertEquals("Dana Developer", context.getString("fullName"));
        assertEquals("10001:" + CLIENT_KEY, context.getString("aaid"));
    }

    @Test
    void panelShowsOnlyWhereTheProjectPropertyAllowsIt() throws Exception {
        // OFF-1's project stores a property that turns the panel off.
        assertFalse(request("dev", "/browse/OFF-1", null).body().contains("xd-input-panel"));
        // No stored property: the web panel's params (value=true) decide.
        assertTrue(request("dev", "/browse/NONE-1", null).body().contains("xd-input-panel"));
    }

    @Test
    void securityServiceTellsSystemAdmins() {
        // The bean comes straight from the plugin's context, so no HTTP request is made and the
        // logged-in user is set on this test's own thread.
        SecurityService securityService = host.getPluginContext().getBean(SecurityService.class);
        try {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(host.getUserByName("admin"));
            assertTrue(securityService.userIsSystemAdmin());
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(host.getUserByName("dev"));
            assertFalse(securityService.userIsSystemAdmin());
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
            // With nobody logged in the service is expected to throw, not to answer false.
            assertThrows(SecurityException.class, securityService::userIsSystemAdmin);
        } finally {
            // The host keeps the logged-in user per thread, so it is cleared here to keep it from
            // reaching later tests on the same thread.
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(null);
        }
    }
}
