/*
 * Bamboo login handler that hands every collaborator to the hook-based base class and changes only
 * doLogin. There it rotates the HTTP session id before the inherited login runs. The base class
 * does the actual work of establishing the session through the injected AuthenticatorHook and
 * redirecting.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.bamboo.BambooSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@BambooComponent
public class BambooLoginHandler extends AuthenticatorHookBasedLoginHandler {

    @Inject
    public BambooLoginHandler(BambooSamlSsoService samlSsoService,
                              AdditionalAuthenticationService additionalAuthenticationService,
                              AuthenticatorHook authenticatorHook,
                              PrincipalProvider principalProvider,
                              RunningConfiguration pluginConfiguration,
                              @ComponentImport TemplateRenderer templateRenderer) {
        // All six collaborators go to the base class unchanged; this class keeps no state of its
        // own.
        super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration, templateRenderer);
    }

    /**
     * changeSessionId requires an existing session, and the servlet API throws
     * IllegalStateException when the request has none, which would abort the login before the base
     * class runs.
     */
    @Override
    public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified,
                        String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
            throws LoginHandlerException, IOException {
        // A new session id before login mitigates session fixation attacks.
        req.changeSessionId();
        // The base login runs after the rotation, so the authenticated session lives under the
        // fresh id, and the attributes already stored are carried over by changeSessionId.
        super.doLogin(req, resp, principalAndModified, redirectUrl, tracker, sessionIndex, nameId, idpId);
    }
}
