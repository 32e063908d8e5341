/*
 * Renders a test Service Desk error page. The request's optional message parameter, or a fixed
 * default text when it is absent, is handed to the inherited sendServiceDeskError, so the error
 * output can be triggered on request.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class TestServiceDeskErrorServlet extends BasicServlet {
	private static final long serialVersionUID = 8136287852760836371L;
	
	public TestServiceDeskErrorServlet(SamlSsoService samlssoComponent, TemplateRenderer renderer) {
		super(samlssoComponent, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String message = req.getParameter("message");
		// An absent parameter yields null and gets the default, but an empty value is passed on as
		// given and is not replaced.
		if (message == null) {
			message = "This is a test error message.";
		}
		sendServiceDeskError(resp, message);
	}
}
