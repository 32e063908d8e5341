/*
 * Handles the product side of logout by delegating entirely to the injected AuthenticatorHook. The
 * base class receives the service and running configuration. With FecruAuthenticatorHook, this
 * invalidates the session, logs out through the user manager and sets the tracker to logged out.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruLogoutHandler extends AbstractLogoutHander {

    private final static Logger logger = LoggerFactory.getLogger(FecruLogoutHandler.class);

    private final AuthenticatorHook authenticatorHook;

    @Autowired
    public FecruLogoutHandler(SamlSsoService samlssoService, RunningConfiguration pluginConfiguration, AuthenticatorHook authenticatorHook) {
        super(samlssoService, pluginConfiguration);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public void doLogout(HttpServletRequest req, HttpServletResponse resp, AuthenticationTracker tracker) {
        logger.debug("FecruLogoutHandler.doLogout()");
        // The boolean returned by the hook is ignored, so a hook reporting failure does not change
        // what this method does.
        authenticatorHook.logout(req, resp, tracker);
    }
}
