/*
 * Confluence's LoginHandler service. All login behaviour comes from
 * AuthenticatorHookBasedLoginHandler; this class only binds it to the Confluence SAML SSO service,
 * the injected authenticator hook and the other collaborators.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.ConfluenceSamlSsoService;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.LoginHandler;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.inject.Inject;

@ExportAsService({LoginHandler.class})
@ConfluenceComponent
public class ConfluenceLoginHandler extends AuthenticatorHookBasedLoginHandler {
	
	// Arguments are forwarded unchanged in the order the base class expects. The TemplateRenderer
	// comes from the host application through ComponentImport.
	@Inject
	public ConfluenceLoginHandler(ConfluenceSamlSsoService samlSsoService, 
			                      AdditionalAuthenticationService additionalAuthenticationService, 
			                      AuthenticatorHook authenticatorHook,
			                      PrincipalProvider principalProvider, 
			                      RunningConfiguration pluginConfiguration,
  		                          @ComponentImport TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration, templateRenderer);
	}
	
}
