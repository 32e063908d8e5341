/*
 * Confluence logout handler whose behaviour comes entirely from
 * AuthenticatorHookBasedLogoutHandler, wired here to the Confluence SAML SSO service, the running
 * configuration and the authenticator hook.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.ConfluenceSamlSsoService;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import jakarta.inject.Inject;

@ConfluenceComponent
public class ConfluenceLogoutHander extends AuthenticatorHookBasedLogoutHandler {

	/**
	 * Forwards the service, configuration and hook to the base logout handler.
	 */
	@Inject
	public ConfluenceLogoutHander(ConfluenceSamlSsoService samlssoService,
							      RunningConfiguration pluginConfiguration, 
							      AuthenticatorHook authenticatorHook,
							      @ConfluenceImport TemplateRenderer templateRenderer) {
		super(samlssoService, pluginConfiguration, authenticatorHook);
	}
	
}
