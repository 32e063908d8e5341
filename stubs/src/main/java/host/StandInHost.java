// Stand-in for the Atlassian host (Jira, Confluence, Bitbucket, Bamboo, FishEye/Crucible) that loads this plugin:
// it does the host's part and no more. A Spring context holds the host's stand-in services (host.common, host.<product>)
// and the plugin's components found by scanning; the servlets, filters and REST resources that atlassian-plugin.xml
// declares, and the product's own login and web sudo pages, are served on localhost by Jetty and Jersey; then the
// plugin is told that it is enabled.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import host.common.HostLoginServlet;
import host.common.HostPlugin;
import host.common.HostTemplateRenderer;
import jakarta.inject.Named;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.lang.annotation.Annotation;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

public final class StandInHost {

    private static final Logger log = LoggerFactory.getLogger(StandInHost.class);

    private static final Map<String, String> COMPONENT_ANNOTATIONS = Map.of(
            "jira", "com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent",
            "confluence", "com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent",
            "bitbucket", "com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent",
            "bamboo", "com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent",
            "fecru", "com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent");

    private final String product;
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private Server server;
    private String pluginKey;

    public StandInHost(String product) {
        this.product = product.toLowerCase(Locale.ROOT);
        if (!COMPONENT_ANNOTATIONS.containsKey(this.product)) {
            throw new IllegalArgumentException("Unknown product " + product + ", expected one of " + COMPONENT_ANNOTATIONS.keySet());
        }
    }

    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost(args.length > 0 ? args[0] : "jira");
        host.start(args.length > 1 ? Integer.parseInt(args[1]) : 2990);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.server.join();
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public String getProduct() {
        return product;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Starts the host on localhost; port 0 takes a free one (the base URL then keeps the configured port). */
    @SuppressWarnings("unchecked")
    public StandInHost start(int port) throws Exception {
        if (port != 0) {
            System.setProperty("standin.port", String.valueOf(port));
        }
        Element plugin = HostPlugin.descriptor();
        pluginKey = plugin.getAttribute("key");
        context.setBeanNameGenerator(new ScannerBeanNameGenerator());

        ClassPathBeanDefinitionScanner hostScanner = new ClassPathBeanDefinitionScanner(context, false);
        hostScanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        hostScanner.setBeanNameGenerator(new ScannerBeanNameGenerator());
        int hostServices = hostScanner.scan("host.common", "host." + product);
        log.info("{}: {} stand-in host services", product, hostServices);

        ClassPathBeanDefinitionScanner pluginScanner = new ClassPathBeanDefinitionScanner(context, false);
        pluginScanner.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        pluginScanner.addIncludeFilter(new AnnotationTypeFilter(Named.class));
        pluginScanner.addIncludeFilter(new AnnotationTypeFilter(
                (Class<? extends Annotation>) Class.forName(COMPONENT_ANNOTATIONS.get(product))));
        pluginScanner.setBeanNameGenerator(new ScannerBeanNameGenerator());
        int components = pluginScanner.scan("com.priritor", "de.priritor");
        context.refresh();
        for (String name : context.getBeanDefinitionNames()) {
            String className = context.getBeanDefinition(name).getBeanClassName();
            if (className != null && !className.startsWith("org.springframework")) {
                log.info("bean {}: {}", name, className);
            }
        }
        log.info("{}: {} plugin components", product, components);
        NodeList contextItems = plugin.getElementsByTagName("template-context-item");
        for (int i = 0; i < contextItems.getLength(); i++) {
            Element module = (Element) contextItems.item(i);
            context.getBean(HostTemplateRenderer.class).addContextItem(module.getAttribute("context-key"), create(module.getAttribute("class")));
        }

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        NodeList servlets = plugin.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element module = (Element) servlets.item(i);
            if (!isBuilt(module)) {
                continue;
            }
            ServletHolder holder = new ServletHolder(module.getAttribute("key"), (Servlet) create(module.getAttribute("class")));
            for (String pattern : urlPatterns(module)) {
                handler.addServlet(holder, "/plugins/servlet" + pattern);
                log.info("servlet {} at /plugins/servlet{}", module.getAttribute("class"), pattern);
            }
        }
        HostLoginServlet login = context.getBean(HostLoginServlet.class);
        ServletHolder loginHolder = new ServletHolder("hostLogin", login);
        for (String path : login.getPaths()) {
            handler.addServlet(loginHolder, path);
            log.info("host page at {}", path);
        }
        for (Map.Entry<String, Filter> hostFilter : context.getBeansOfType(Filter.class).entrySet()) {
            if (hostFilter.getValue().getClass().getPackageName().startsWith("host.")) {
                handler.addFilter(new FilterHolder(hostFilter.getValue()), "/*", EnumSet.of(DispatcherType.REQUEST));
                log.info("host filter {} on /*", hostFilter.getKey());
            }
        }
        NodeList filters = plugin.getElementsByTagName("servlet-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element module = (Element) filters.item(i);
            if (!isBuilt(module)) {
                continue;
            }
            FilterHolder holder = new FilterHolder((Filter) create(module.getAttribute("class")));
            for (String pattern : urlPatterns(module)) {
                handler.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
                log.info("filter {} on {}", module.getAttribute("class"), pattern);
            }
        }
        NodeList rests = plugin.getElementsByTagName("rest");
        for (int i = 0; i < rests.getLength(); i++) {
            Element module = (Element) rests.item(i);
            String base = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
            ClassPathScanningCandidateComponentProvider finder = new ClassPathScanningCandidateComponentProvider(false);
            finder.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            finder.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            NodeList packages = module.getElementsByTagName("package");
            for (int p = 0; p < packages.getLength(); p++) {
                for (BeanDefinition resource : finder.findCandidateComponents(packages.item(p).getTextContent().trim())) {
                    resources.register(create(resource.getBeanClassName()));
                    log.info("REST resource {} under {}", resource.getBeanClassName(), base);
                }
            }
            handler.addServlet(new ServletHolder(new ServletContainer(resources)), base + "/*");
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();

        EventPublisher eventPublisher = context.getBean(EventPublisher.class);
        eventPublisher.publish(new PluginEnabledEvent(HostPlugin.installed()));
        log.info("{} stand-in host for plugin {} is up at http://localhost:{}/", product, pluginKey, getPort());
        return this;
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.warn("Stopping the web server failed", e);
        }
        context.close();
        log.info("{} stand-in host stopped", product);
    }

    private Object create(String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className);
        String[] beans = context.getBeanNamesForType(type);
        return beans.length == 1 ? context.getBean(beans[0]) : context.getAutowireCapableBeanFactory().createBean(type);
    }

    private boolean isBuilt(Element module) {
        String application = module.getAttribute("application");
        if (!application.isEmpty() && !application.equals(product)) {
            return false;
        }
        try {
            Class.forName(module.getAttribute("class"));
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("{} {} is not in the build: not served", module.getTagName(), module.getAttribute("class"));
            return false;
        }
    }

    private static String[] urlPatterns(Element module) {
        NodeList patterns = module.getElementsByTagName("url-pattern");
        String[] result = new String[patterns.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = patterns.item(i).getTextContent().trim();
        }
        return result;
    }

    /** Bean names as the spring scanner gives them: the value of the component annotation, else the class name. */
    private static final class ScannerBeanNameGenerator extends AnnotationBeanNameGenerator {
        @Override
        public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
            if (definition.getBeanClassName() != null) {
                try {
                    for (Annotation annotation : Class.forName(definition.getBeanClassName()).getAnnotations()) {
                        String type = annotation.annotationType().getName();
                        if (COMPONENT_ANNOTATIONS.containsValue(type)) {
                            String value = (String) annotation.annotationType().getMethod("value").invoke(annotation);
                            if (!value.isEmpty()) {
                                return value;
                            }
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.generateBeanName(definition, registry);
        }
    }
}
