/*
 * Supplies Fisheye/Crucible URLs and login checks to the shared SAML SSO service. Login page URLs
 * are built from the relative base URL plus "/login". Logout redirection applies only to the
 * "/logout" servlet path, which it sends to the plugin's SAML logout servlet. Logged-in status
 * comes from the AuthenticatorHook, the one collaborator kept here instead of being passed to the
 * parent. Login redirection defers to the parent except for a login-page request carrying a
 * username parameter.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@FecruComponent("samlSsoService")
public class FecruSamlSsoService extends AbstractSamlSsoService
{
    private static final Logger logger = LoggerFactory.getLogger(FecruSamlSsoService.class);

    /**
     * Used only by isLoggedInUser; the parent constructor does not receive it.
     */
    private final AuthenticatorHook authenticatorHook;

    @Autowired
    public FecruSamlSsoService(@FecruImport SAMLWrapper samlWrapper,
                               @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
                               @FecruImport ApplicationProperties applicationProperties,
                               AuthenticatorHook authenticatorHook,
                               ClusterNotificator clusterNotificator,
                               @FecruImport TemplateRenderer templateRenderer,
                               ResponseIDStore responseIDStore,
                               AuthenticationTrackerRepository authenticationTrackerRepository,
                               IdpByRequestHeaderSelector idpByRequestHeaderSelector,
                               CleanupJobScheduler cleanupJobScheduler)
    {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIDStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public String getRelativeNossoLoginPageUrl()
    {
        // Example: with a relative base URL "/fecru" this gives "/fecru/login?nosso", a flag
        // parameter with no value.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl()
    {
        return "/login";
    }

    @Override
    public String getRelativeRedirectUrlForLogout(HttpServletRequest httpServletRequest)
    {
        // Null means no redirect; any servlet path other than "/logout" leaves it null.
        String redirectUrlForLogout = null;
        String servletPath = httpServletRequest.getServletPath();
        if (servletPath.equals("/logout")) {
            // Example: base "/fecru" gives "/fecru/plugins/servlet/samlsso/logout".
            redirectUrlForLogout = getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        }
        return redirectUrlForLogout;
    }


    @Override
    public boolean isLoggedInUser(HttpServletRequest httpServletRequest)
    {
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    public boolean isFecru()
    {
        // Fixed to true for this host, for shared code that branches on isFecru.
        return true;
    }

    @Override
    public String getRelativeRedirectUrlForLogin(HttpServletRequest httpServletRequest) throws TimeoutExceededException, InvalidUrlException
    {
        String servletPath = httpServletRequest.getServletPath();

        // A "/login" request with a username parameter is handled by the host without a SAML
        // redirect. Any non-null value counts, so even an empty username matches. Without this
        // check such requests would be redirected to the IdP.
        if (servletPath.equals(getRelativeDefaultLoginPageUrl()) && httpServletRequest.getParameter("username") != null) {
            logger.debug("Fecru dashboard login, not redirecting");
            return null;
        }
        // Every other request, including "/login" without a username, uses the parent's logic,
        // which can throw TimeoutExceededException or InvalidUrlException.
        return super.getRelativeRedirectUrlForLogin(httpServletRequest);
    }
}
