/*
 * Adapts the shared AbstractSamlSsoService to Bitbucket. It is registered as "samlSsoService" and
 * exported as an OSGi service under the SamlSsoService interface. It supplies Bitbucket's login
 * and logout paths, a login check based on the request's remote user, and the cluster notificator.
 * The error servlet takes its no-SSO login link from getRelativeNossoLoginPageUrl.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

@BitbucketComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class BitbucketSamlSsoService extends AbstractSamlSsoService {

	@Inject
	public BitbucketSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration,
			@BitbucketImport ApplicationProperties applicationProperties, BitbucketClusterNotificator clusterNotificator,
			@BitbucketImport TemplateRenderer templateRenderer,
			ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository, IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
		super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
	}

	/**
	 * Only requests whose servlet path contains "/j_atl_security_logout" get a URL; with base
	 * "/bitbucket" the result is "/bitbucket/plugins/servlet/samlsso/logout". Any other path
	 * returns null.
	 */
	@Override
	public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
		String servletPath = request.getServletPath();
		if (servletPath.contains("/j_atl_security_logout")) {
			return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
		}
		return null;
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		return "/login";
	}


	/**
	 * Appends "?nosso" to the login path; with base "/bitbucket" this yields
	 * "/bitbucket/login?nosso".
	 */
	@Override
	public String getRelativeNossoLoginPageUrl() {
		return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
	}

	/**
	 * A request counts as logged in exactly when the container reports a remote user name.
	 */
	@Override
	public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
		return httpServletRequest.getRemoteUser() != null;
	}

	/**
	 * A suffix match, so the check holds with or without a context path: "/login" and
	 * "/bitbucket/login" both match, "/login/x" does not.
	 */
	@Override
	protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
		return path.endsWith(getRelativeDefaultLoginPageUrl());
	}

	@Override
	public boolean isBitbucket() {
		return true;
	}

}
