/*
 * Renders the issue collector template for one configured Jira issue collector, chosen by the
 * 1-based "id" request parameter. The template context carries the current login state, the
 * selected collector entry and the id, and is rendered to the response writer as UTF-8 HTML. A
 * missing, non-numeric or out-of-range id is only logged, and the response is left without a body.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueCollectorServlet extends BasicServlet {

	private static final Logger logger = LoggerFactory.getLogger(JiraIssueCollectorServlet.class);

	private static final long serialVersionUID = -6848231299782192696L;

	public JiraIssueCollectorServlet(SamlSsoService samlssoService, PluginConfiguration pluginConfiguration, TemplateRenderer renderer) {
		super(samlssoService, pluginConfiguration, renderer);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("Render Start");

		// The login flag goes into the context before the id is checked, but the context is used
		// only on the success path.
		final Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("isLoggedInUser", Boolean.valueOf(samlSsoService.isLoggedInUser()));

		final int id;
		try {
			// A missing parameter gives null, and Integer.parseInt(null) also throws
			// NumberFormatException, so both cases end here.
			id = Integer.parseInt(request.getParameter("id"));
		} catch (final NumberFormatException e) {
			logger.debug("The Jira Collector id may only consist of numbers!");
			return;
		}
		logger.debug(pluginConfiguration.getJiraIssueCollectors());
		logger.debug("id = " + String.valueOf(pluginConfiguration.getJiraIssueCollectorsList().size()));
		// ids are 1-based
		if (id >= 1 && id <= pluginConfiguration.getJiraIssueCollectorsList().size()) {
			// The id is shifted to a 0-based list index, so id 1 selects the first configured
			// collector.
			ctx.put("jiraIssueCollector", pluginConfiguration.getJiraIssueCollectorsList().get(id - 1));
			ctx.put("id", id);
			// The charset is set before getWriter is called so that the writer encodes the
			// rendered template as UTF-8.
			response.setContentType("text/html;charset=utf-8");
			renderer.render("jiraissuecollector.vm", ctx, response.getWriter());
		} else {
			logger.debug("Jira Collector id not available!");
		}
	}
}
