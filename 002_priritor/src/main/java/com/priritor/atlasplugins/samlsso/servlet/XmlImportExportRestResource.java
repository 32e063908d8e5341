/*
 * Exposes the plugin configuration over REST at /xml for system administrators. GET marshals the
 * configuration data and plugin info together with JAXB and returns them as a downloadable XML
 * file. PUT parses an uploaded XML body and applies it. Both methods answer 401 unless the remote
 * user is a system admin.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXB;

@Path("/xml")
public class XmlImportExportRestResource {

	private final UserManager userManager;
	private final PluginConfiguration pluginConfiguration;
	/**
	 * Built once with no-cache set and attached to every export response, so the exported
	 * configuration is always fetched fresh.
	 */
	private final CacheControl cacheControl;
	private final SSOPluginInfo ssoPluginInfo;

	public XmlImportExportRestResource(final UserManager userManager,
			final PluginConfiguration pluginConfiguration,
			final SSOPluginInfo ssoPluginInfo) {
		this.userManager = userManager;
		this.pluginConfiguration = pluginConfiguration;
		this.ssoPluginInfo = ssoPluginInfo;
		this.cacheControl = new CacheControl();
		this.cacheControl.setNoCache(true);
	}

	@GET
	@Produces("application/xml")
	public Response get(@Context final HttpServletRequest request) {
		// An anonymous request has no profile, so it gets 401 in the same way as a logged-in user
		// who is not a system admin.
		final UserProfile userProfile = this.userManager.getRemoteUser(request);
		if ((userProfile == null)
				|| !this.userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// SupportInfo bundles the configuration data and the plugin info so that both end up in
		// one marshalled XML document.
		final SupportInfo supportInfo = new SupportInfo();
		supportInfo.configurationData = this.pluginConfiguration
				.getConfigurationData();
		supportInfo.ssoPluginInfo = this.ssoPluginInfo;

		final StringWriter writer = new StringWriter();
		JAXB.marshal(supportInfo, writer);
		final String xml = writer.toString();

		// The Content-Disposition header makes browsers save the XML as samlSingleSignOn.xml
		// instead of displaying it.
		return Response
				.ok(xml)
				.header("Content-Disposition",
						"attachment; filename=samlSingleSignOn.xml")
				.cacheControl(this.cacheControl).build();
	}

	@PUT
	@Consumes("application/xml")
	public Response put(@Context final HttpServletRequest request,
			final String xmlString) {
		final UserProfile userProfile = this.userManager.getRemoteUser(request);
		if ((userProfile == null)
				|| !this.userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// The raw request body goes to load, and the boolean from update decides between 200 and
		// 400; no configuration change is reported unless update returns true.
		final ConfigurationData configData = this.pluginConfiguration
				.load(xmlString);

		if (this.pluginConfiguration.update(configData)) {
			return Response.ok().build();
		}

		return Response.status(Response.Status.BAD_REQUEST).build();
	}

}
