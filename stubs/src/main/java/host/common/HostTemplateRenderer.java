// Stand-in host's template renderer (for Atlassian's TemplateRenderer): Velocity 2, templates from the classpath.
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

    public HostTemplateRenderer() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine.getTemplate(templateName, StandardCharsets.UTF_8.name()).merge(new VelocityContext(new HashMap<>(context)), writer);
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine.evaluate(new VelocityContext(new HashMap<>(context)), writer, "fragment", fragment);
        return writer.toString();
    }
}
