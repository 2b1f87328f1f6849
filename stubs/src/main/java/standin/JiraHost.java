// Stand-in for Jira, written for this plugin: a small host that reads the plugin's descriptor from the
// classpath, builds its Spring context with the host services it imports, publishes its life-cycle
// events and serves its modules over HTTP on localhost. It is not Jira; its data is standin/jira-data.json.
package standin;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.oauth.Consumer;
import com.atlassian.oauth.consumer.ConsumerService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.renderer.WebPanelRenderer;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.atlassian.fugue.Option;

import java.io.InputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JiraHost extends HttpServlet implements Plugin, ApplicationProperties, ConsumerService, TimeZoneService,
        UserManager, PluginSettingsFactory, PluginEventManager, PluginController, TemplateRenderer,
        ProjectPropertyService, JiraAuthenticationContext {
    public static final String CONTEXT_PATH = "/jira";
    private static final String SERVLET_PATH = "/plugins/servlet";

    private record User(Long getId, String getKey, String getUsername, String getDisplayName, String password,
                        String timeZone, boolean admin) implements ApplicationUser {}

    private record Property(String getKey, String getValue) implements EntityProperty {}

    private record Panel(String location, String resourceType, Condition condition) {}

    private final JSONObject data = new JSONObject(new JSONTokener(resource("standin/jira-data.json")));
    private final Map<String, User> users = new HashMap<>();
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, HttpServlet> servlets = new ConcurrentHashMap<>();
    private final Map<String, WebPanelRenderer> renderers = new ConcurrentHashMap<>();
    private final List<Panel> panels = new CopyOnWriteArrayList<>();
    private final Map<String, String> downloads = new ConcurrentHashMap<>();
    private final VelocityEngine velocity = new VelocityEngine();
    private Element descriptor;
    private ConfigurableApplicationContext pluginContext;
    private Server server;

    /** Starts the outside services' stand-in and the host with the plugin, as a user runs them. */
    public static void main(String[] args) throws Exception {
        XdServices.start(XdServices.PORT);
        JiraHost host = start(2990);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Jira stand-in: http://localhost:2990" + CONTEXT_PATH + "/browse/ON-1 (Ctrl+C stops it)");
        host.server.join();
    }

    /** Loads the plugin, serves it on localhost at the port and publishes PluginEnabledEvent for it. */
    public static JiraHost start(int port) throws Exception {
        JiraHost host = new JiraHost();
        host.load();
        host.server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath(CONTEXT_PATH);
        handler.addServlet(new ServletHolder(host), "/*");
        host.server.setHandler(handler);
        host.server.start();
        host.publish(new PluginEnabledEvent(host));
        return host;
    }

    /** Disables the plugin, which closes its context, and stops serving. */
    public void stop() {
        disablePlugin(getKey());
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ConfigurableApplicationContext getPluginContext() {
        return pluginContext;
    }

    public ApplicationUser getUserByName(String username) {
        return users.get(username);
    }

    private void load() throws Exception {
        for (Object entry : data.getJSONArray("users")) {
            JSONObject user = (JSONObject) entry;
            users.put(user.getString("username"), new User(user.getLong("id"), user.getString("key"),
                    user.getString("username"), user.getString("displayName"), user.getString("password"),
                    user.getString("timeZone"), user.getBoolean("admin")));
        }
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocity.init();
        ComponentAccessor.initialise(this);

        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(resource("atlassian-plugin.xml")).getDocumentElement();
        GenericApplicationContext hostContext = new GenericApplicationContext();
        hostContext.getBeanFactory().registerSingleton("jiraHost", this);
        hostContext.refresh();
        pluginContext = new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/plugin-context.xml"}, hostContext);

        for (Element module : children(descriptor, "servlet")) {
            servlets.put(text(module, "url-pattern"), module(module, HttpServlet.class));
        }
        for (Element module : children(descriptor, "web-panel-renderer")) {
            WebPanelRenderer renderer = module(module, WebPanelRenderer.class);
            renderers.put(renderer.getResourceType(), renderer);
        }
        for (Element module : children(descriptor, "web-panel")) {
            Element view = children(module, "resource").get(0);
            Condition condition = null;
            for (Element conditionModule : children(module, "condition")) {
                condition = module(conditionModule, Condition.class);
                Map<String, String> params = new HashMap<>();
                for (Element param : children(conditionModule, "param")) {
                    params.put(param.getAttribute("name"), param.getTextContent().trim());
                }
                condition.init(params);
            }
            panels.add(new Panel(view.getAttribute("location"), view.getAttribute("type"), condition));
        }
        for (Element resource : children(descriptor, "resource")) {
            if (resource.getAttribute("type").equals("download")) {
                downloads.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
    }

    /** The plugin's component of the module's class, or else a new instance autowired from the plugin's context. */
    private <T> T module(Element module, Class<T> type) throws ClassNotFoundException {
        Class<?> moduleClass = Class.forName(module.getAttribute("class"));
        return type.cast(pluginContext.getBeanNamesForType(moduleClass).length > 0 ? pluginContext.getBean(moduleClass)
                : pluginContext.getAutowireCapableBeanFactory().createBean(moduleClass));
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tagName)) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String text(Element parent, String tagName) {
        return children(parent, tagName).get(0).getTextContent().trim();
    }

    private static InputStream resource(String name) {
        return JiraHost.class.getClassLoader().getResourceAsStream(name);
    }

    /** Calls each registered listener's @PluginEventListener methods whose parameter takes the event. */
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginEventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        LoggerFactory.getLogger(JiraHost.class).error("Event listener failed", e);
                    }
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String authorization = request.getHeader("Authorization");
        User user = null;
        if (authorization != null) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.replaceFirst("^Basic ", "")),
                    StandardCharsets.UTF_8).split(":", 2);
            user = users.get(credentials[0]);
            if (user == null || credentials.length < 2 || !user.password().equals(credentials[1])) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Jira stand-in\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        setLoggedInUser(user);
        try {
            serve(request.getPathInfo() == null ? "" : request.getPathInfo(), request, response);
        } finally {
            setLoggedInUser(null);
        }
    }

    private void serve(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String downloadPath = "/download/resources/" + getKey() + "/";
        HttpServlet servlet = path.startsWith(SERVLET_PATH) ? servlets.get(path.substring(SERVLET_PATH.length())) : null;
        if (servlet != null) {
            servlet.service(request, response);
        } else if (path.startsWith("/browse/")) {
            viewIssue(path.substring("/browse/".length()), response);
        } else if (path.startsWith(downloadPath)) {
            download(path.substring(downloadPath.length()), response);
        } else if (request.getMethod().equals("DELETE") && path.equals("/rest/plugins/1.0/" + getKey() + "-key")) {
            publish(new PluginUninstalledEvent(this));
            disablePlugin(getKey());
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The view-issue page: the issue's key and each web panel whose condition passes. */
    private void viewIssue(String issueKey, HttpServletResponse response) throws IOException {
        String projectKey = data.getJSONObject("issues").optString(issueKey, null);
        if (projectKey == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Issue issue = () -> issueKey;
        Project project = () -> projectKey;
        response.setContentType("text/html;charset=utf-8");
        PrintWriter writer = response.getWriter();
        writer.printf("<html><head><title>%s</title></head><body><h1>%s</h1>%n", issueKey, issueKey);
        for (Panel panel : panels) {
            Map<String, Object> context = new HashMap<>(Map.of("issue", issue, "project", project));
            if (panel.condition() == null || panel.condition().shouldDisplay(context)) {
                writer.println("<div class=\"web-panel\">");
                renderers.get(panel.resourceType()).render(panel.location(), this, context, writer);
                writer.println("</div>");
            }
        }
        writer.println("</body></html>");
    }

    private void download(String resourcePath, HttpServletResponse response) throws IOException {
        for (Map.Entry<String, String> download : downloads.entrySet()) {
            InputStream stream = resourcePath.startsWith(download.getKey())
                    ? resource(download.getValue() + resourcePath.substring(download.getKey().length())) : null;
            if (stream != null) {
                response.setContentType(URLConnection.guessContentTypeFromName(resourcePath));
                try (stream) {
                    stream.transferTo(response.getOutputStream());
                }
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    // Plugin: the plugin this host loaded.

    @Override
    public String getKey() {
        return descriptor.getAttribute("key");
    }

    @Override
    public PluginInformation getPluginInformation() {
        return new PluginInformation(text(children(descriptor, "plugin-info").get(0), "version"));
    }

    // The host services the plugin imports.

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return CONTEXT_PATH;
    }

    @Override
    public Consumer getConsumer() {
        return () -> data.getString("consumerKey");
    }

    @Override
    public TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext serviceContext) {
        return () -> TimeZone.getTimeZone(data.getString("defaultTimeZone"));
    }

    @Override
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext) {
        User user = (User) serviceContext.getLoggedInApplicationUser();
        return () -> TimeZone.getTimeZone(user.timeZone());
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return users.containsKey(username) && users.get(username).admin();
    }

    @Override
    public PropertyResult getProperty(ApplicationUser user, String projectKey, String propertyKey) {
        // The user argument is ignored and no permission is checked, unlike Jira, whose project
        // property service checks that the user may see the project before reading the property.
        String value = data.getJSONObject("projects").getJSONObject(projectKey).optString(propertyKey, null);
        return new PropertyResult(Option.option(value).map(found -> (EntityProperty) new Property(propertyKey, found)));
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Closes the plugin's context and stops serving its modules. */
    @Override
    public void disablePlugin(String pluginKey) {
        // The key argument is ignored and the one loaded plugin is always disabled, whereas Jira's
        // PluginController disables the plugin with the given key.
        servlets.clear();
        panels.clear();
        downloads.clear();
        pluginContext.close();
    }
}
