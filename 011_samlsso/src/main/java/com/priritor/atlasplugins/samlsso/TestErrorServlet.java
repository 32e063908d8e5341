/*
 * Renders the plugin's error page on demand by forcing an ArithmeticException and passing it to
 * sendError, together with the userid and message request parameters, either of which is null when
 * absent.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet to do nothing but to send the error page
 *
 */
public class TestErrorServlet extends BasicServlet {

	private static final long serialVersionUID = 8136287852760836371L;

	
	public TestErrorServlet (SamlSsoComponent samlssoComponent, TemplateRenderer renderer) {
		super(samlssoComponent, renderer);
	}
	
	@Override
	public void processRequest (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// generate an exception
		try {
			int x; 
			// Integer division by zero always throws, so the catch block is the only path that
			// runs.
			x = 42 / 0;
		} catch (Exception e) {
			String userid = req.getParameter("userid");
			String message = req.getParameter("message");
			sendError(resp, userid, message, e);
		}
	}
}
