// Stand-in for Atlassian's atlassian-template-renderer TemplateRenderer: renders Velocity templates.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    String renderFragment(String fragment, Map<String, Object> context);
}
