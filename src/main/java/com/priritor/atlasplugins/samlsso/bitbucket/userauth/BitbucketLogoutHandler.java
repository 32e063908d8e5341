package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.priritor.atlasplugins.samlsso.bitbucket.BitbucketSamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Bitbucket keeps the login in the HTTP session, so a logout ends the session.
 */
@BitbucketComponent
public class BitbucketLogoutHandler extends AbstractLogoutHander {

    @Inject
    public BitbucketLogoutHandler(@Nonnull BitbucketSamlSsoService samlSsoService, @Nonnull RunningConfiguration pluginConfiguration) {
        super(samlSsoService, pluginConfiguration);
    }

    @Override
    protected void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
