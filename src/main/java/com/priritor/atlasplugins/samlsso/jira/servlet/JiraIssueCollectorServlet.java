/*
 * Serves one configured issue collector as an HTML page. It reads the numeric `id` request
 * parameter and uses it as a 1-based position in the plugin configuration's collector list. It
 * then renders `jiraissuecollector.vm` with that collector, the id and whether the caller is
 * logged in.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraIssueCollectorServlet extends BasicServlet
{
	private final static Logger logger = LoggerFactory.getLogger(JiraIssueCollectorServlet.class);
	private static final long serialVersionUID = -6848231299782192696L;

	@Autowired
	public JiraIssueCollectorServlet(SamlSsoService samlssoService, @JiraImport TemplateRenderer renderer) {
		super(samlssoService, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("Render Start");

		Map<String, Object> ctx = new HashMap<String, Object>();
		// This flag is added before the id is checked, so every rendered page receives it.
		ctx.put("isLoggedInUser", samlSsoService.isLoggedInUser(request));

		int id;
		try 
		{
			// A missing parameter and a non-numeric one both raise NumberFormatException here.
			// Either way the method returns without writing any body.
			id = Integer.parseInt(request.getParameter("id"));
		}
		catch (NumberFormatException e) 
		{
			logger.debug("The Jira Collector id may only consist of numbers!");
			return;
		}

		logger.debug("id = " + String.valueOf(pluginConfiguration.getJiraIssueCollectors().size()));
		// ids are 1-based
		if (id > 0 && id <= pluginConfiguration.getJiraIssueCollectors().size()) 
		{
			// For example, with three collectors, id 1 reads index 0 and id 3 reads index 2, while
			// id 0 or id 4 falls to the else branch.
			ctx.put("jiraIssueCollector", pluginConfiguration.getJiraIssueCollectors().get(id-1));
			ctx.put("id", id);
			// The content type is set before getWriter() so that the UTF-8 charset applies to the
			// writer the template renders into.
			response.setContentType("text/html;charset=utf-8");
			renderer.render("jiraissuecollector.vm", ctx, response.getWriter());
		}
		else 
		{
			logger.debug("Jira Collector id not available!");
		}
	}
}
