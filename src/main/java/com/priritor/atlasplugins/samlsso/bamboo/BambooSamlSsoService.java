package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

@BambooComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class BambooSamlSsoService extends AbstractSamlSsoService {

    private final AuthenticatorHook authenticatorHook;

    @Inject
    public BambooSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration pluginConfiguration,
            @BambooImport ApplicationProperties applicationProperties, AuthenticatorHook authenticatorHook, ClusterNotificator clusterNotificator,
            @BambooImport TemplateRenderer templateRenderer, ResponseIDStore responseIdStore, AuthenticationTrackerRepository authenticationTrackerRepository,
            IdpByRequestHeaderSelector idpByRequestHeaderSelector, CleanupJobScheduler cleanupJobScheduler) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/userlogin!doDefault.action";
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    /**
     * Bamboo shows its login form at /userlogin!doDefault.action and posts it to /userlogin.action
     */
    @Override
    protected boolean matchesDefaultLoginPageUrl(@Nonnull String path) {
        return path.contains("/userlogin");
    }

    @Override
    public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
        if (request.getServletPath().equals("/userLogout.action")) {
            return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
        }
        return null;
    }

    @Override
    public boolean isBamboo() {
        return true;
    }
}
