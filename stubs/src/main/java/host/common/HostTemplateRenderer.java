// Stand-in host's template renderer (for Atlassian's TemplateRenderer): Velocity 2, templates from the classpath, with
// the host's global context items (webResourceManager, and the plugin's template-context-items the host adds).
package host.common;

import com.atlassian.templaterenderer.TemplateRenderer;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.stereotype.Component;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Component
public class HostTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();
    private final Map<String, Object> globalContext = new HashMap<>(Map.of("webResourceManager", new WebResourceManager()));

    /** The host's web resource manager as templates see it: the stand-in host serves no web resources. */
    public static class WebResourceManager {
        public void requireResource(String moduleKey) {
        }
    }

    public void addContextItem(String key, Object item) {
        globalContext.put(key, item);
    }

    public HostTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine.getTemplate(templateName, StandardCharsets.UTF_8.name()).merge(context(context), writer);
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        // the host's #disable_html_escaping() directive: this renderer does not escape, so it does nothing
        engine.evaluate(context(context), writer, "fragment", "#macro(disable_html_escaping)#end" + fragment);
        return writer.toString();
    }

    private VelocityContext context(Map<String, Object> context) {
        Map<String, Object> all = new HashMap<>(globalContext);
        all.putAll(context);
        return new VelocityContext(all);
    }
}
