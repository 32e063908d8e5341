/*
 * Serves a JSON snapshot of the plugin's state for support purposes, and only to system
 * administrators. On a GET request it first checks the remote user. It then strips defaults from
 * the stored configuration, masks the private key, builds plugin info from the request and looks
 * up each tracker id from the query in the repository. These parts are wrapped in
 * SupportInformationData and rendered to JSON through Utils. Every response, including the
 * refusal, is marked as not cacheable.
 */
package com.priritor.atlasplugins.samlsso.support;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path ("/supportinfo")
@Component
public class SupportInformationRestResource
{
	private static final Logger logger = LoggerFactory.getLogger(SupportInformationRestResource.class);

	private final UserManager userManager;
	private final PluginConfiguration pluginConfiguration;
	private final ApplicationProperties applicationProperties;
	private final PluginLicenseManager licenseManager;
	private final PluginAccessor pluginAccessor;
	private final ConfigurationDefaultSetter configurationDefaultSetter;
	private final AuthenticationTrackerRepository                   trackerRepository;
	private final String                         authenticatorClass;

	@Autowired
	public SupportInformationRestResource (@ComponentImport UserManager userManager,
										   PluginConfiguration pluginConfiguration,
										   @ComponentImport ApplicationProperties applicationProperties,
										   @ComponentImport PluginLicenseManager licenseManager,
										   @ComponentImport PluginAccessor pluginAccessor,
										   ConfigurationDefaultSetter configurationDefaultSetter,
										   AuthenticationTrackerRepository trackerRepository,
										   AuthenticatorDetector authenticatorDetector) {

		this.userManager             = userManager;
		this.pluginConfiguration     = pluginConfiguration;
		this.applicationProperties   = applicationProperties;
		this.licenseManager          = licenseManager;
		this.pluginAccessor          = pluginAccessor;
		this.configurationDefaultSetter = configurationDefaultSetter;
		this.trackerRepository        = trackerRepository;
		// The authenticator class name is read once here, at construction, and reused for every
		// request.
		this.authenticatorClass      = authenticatorDetector.getAuthenticatorClass();
	}

	/**
	 * Trackers can be given as GET parameter e.g. /supportinfo?tracker=490a94d9-fc25-40dd-98e4-b5cac6521a02&tracker=490a94d9-fc25-40dd-98e4-b5cac6521a03
	 * The trackers found are sent back as additional information.
	 */
	@GET
	@Produces("application/json")
	public Response getSupportInformation (@QueryParam("tracker") List<String> trackerIds,
												@Context HttpServletRequest request) {

		// A request with no logged-in user gives null, which falls through to the 401 response
		// just like a non-admin user does.
		UserProfile userProfile = userManager.getRemoteUser(request);
		if (userProfile != null && userManager.isSystemAdmin(userProfile.getUserKey())) {
			ConfigurationData configData = pluginConfiguration.getConfigurationData();

			// we don't want the defaults in the support information
			ConfigurationData configDataWithoutDefaults = configurationDefaultSetter.clearDefaults(configData);
			// The key is overwritten with a fixed placeholder so it never appears in the output.
			configDataWithoutDefaults.privateKeyPEM = "CLASSIFIED";
			SSOPluginInfo pluginInfo = new SSOPluginInfo(applicationProperties, licenseManager, pluginAccessor, request);

			List<AuthenticationTracker> trackers = new ArrayList<>();
			// When no tracker parameter is sent, JAX-RS supplies an empty list, so the loop does
			// nothing and trackers stays empty.
			for (String trackerid : trackerIds) {
				AuthenticationTracker tracker = trackerRepository.get(trackerid, false);
				// Ids the repository does not know give null and are dropped without notice. A
				// duplicated id is looked up and added once per occurrence.
				if (tracker != null) {
					trackers.add(tracker);
				}
			}

			SupportInformationData supportInformationData = new SupportInformationData(configDataWithoutDefaults, pluginInfo, trackers, authenticatorClass);
			try {
				// When rendering succeeds, pretty-printed JSON is sent as a string.
				String jsonString =  Utils.createIntendedJson(supportInformationData);
				return Response.ok().cacheControl(Utils.ccNoCache).entity(jsonString).build();
			} catch (IOException e) {
				// If rendering throws, the raw object is handed to JAX-RS instead, leaving
				// serialisation to the registered provider, so the status is still 200.
				return Response.ok().cacheControl(Utils.ccNoCache).entity(supportInformationData).build();
			}
		}
		else
		{
			return Response.status(Response.Status.UNAUTHORIZED).cacheControl(Utils.ccNoCache).build();
		}
	}

}
