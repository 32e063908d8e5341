/*
 * JAX-RS resource at "/xml" that exports the plugin configuration as an XML file download on GET
 * and imports it on PUT. Both methods first require a logged-in system administrator and answer
 * 401 otherwise. Import hands the body to PluginConfiguration.load and then update, and the result
 * of update picks 200 or 400.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/xml")
public class XmlImportExportRestResource {
	private final UserManager userManager;
	private final PluginConfiguration pluginConfiguration;
	private final CacheControl cacheControl;

	public XmlImportExportRestResource(UserManager userManager,
				PluginConfiguration pluginConfiguration) {
		this.userManager = userManager;
		this.pluginConfiguration = pluginConfiguration;
		// Built once in the constructor and reused, so every export response tells clients not to
		// cache the configuration XML.
		cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
	}


	@GET
	@Produces({"application/xml"})
	public Response get(@Context HttpServletRequest request) {
		UserProfile userProfile = userManager.getRemoteUser(request);
		// Both an anonymous request and a non-admin user fail here before any configuration is
		// read.
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		String xml = pluginConfiguration.getXml();
		// The attachment header makes browsers save the XML as samlSingleSignOn.xml instead of
		// showing it.
		return Response.ok(xml).
					header("Content-Disposition", "attachment; filename=samlSingleSignOn.xml").
					cacheControl(cacheControl).
					build();
	}


	@PUT
	@Consumes({"application/xml"})
	public Response put(@Context HttpServletRequest request, String  xmlString) {
		UserProfile userProfile = userManager.getRemoteUser(request);
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Only update's boolean decides the status; a false result gives 400 with an empty body.
		ConfigurationData configData = pluginConfiguration.load(xmlString);
		if (pluginConfiguration.update(configData)) {
			return Response.ok().build();
		}
		return Response.status(Response.Status.BAD_REQUEST).build();
	}
}
