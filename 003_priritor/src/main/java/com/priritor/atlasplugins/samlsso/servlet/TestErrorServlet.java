/*
 * Deliberately raises an ArithmeticException on every request. It hands that exception, with the
 * userid and message request parameters, to the inherited sendError, so the servlet's error
 * response can be triggered on demand.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.SamlSsoService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestErrorServlet extends BasicServlet{


	private static final long serialVersionUID = 8136287852760836371L;

	public TestErrorServlet(SamlSsoService samlSsoService,
			PluginConfiguration pluginConfiguration,
			TemplateRenderer renderer) {
		super(samlSsoService, pluginConfiguration, renderer);
		
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		try{
		  // Integer division by a literal zero always throws ArithmeticException at run time, so
		  // the catch block below runs on every request.
		  int i = 42/0;
		  
		} catch (Exception e){
			
			// getParameter returns null for an absent parameter, and such nulls are passed to
			// sendError unchanged.
			String userid = req.getParameter("userid");
			String message = req.getParameter("message");
			
			sendError(resp, userid, message, e);
			
		}
	}
	
	
	
}
