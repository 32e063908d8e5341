/*
 * Deliberately raises an exception and passes it, with the request's "userid" and "message"
 * parameters, to the inherited error handling, so that path can be tried out.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * This is simple servlet to test if exception handling is working fine.
 */
public class TestErrorServlet extends BasicServlet {
	private static final long serialVersionUID = 8136287852760836371L;

	public TestErrorServlet(SamlSsoService samlssoComponent, TemplateRenderer renderer) {
		super(samlssoComponent, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req,
				HttpServletResponse resp) throws ServletException, IOException {
		try {
			// Integer division by zero throws ArithmeticException at run time, so the catch block
			// always runs.
			int i = 42 / 0;
		} catch (Exception e) {
			String userid = req.getParameter("userid");
			String message = req.getParameter("message");
			sendError(resp, userid, message, e);
		}
	}

}
