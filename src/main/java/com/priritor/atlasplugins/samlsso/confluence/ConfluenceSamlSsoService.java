/*
 * Adapts the shared SAML SSO logic in AbstractSamlSsoService to Confluence and exports it as the
 * SamlSsoService. It supplies Confluence's login page paths, asks the AuthenticatorHook whether a
 * request belongs to a logged-in user, and recognises Confluence logout requests so they can be
 * sent to the plugin's logout servlet. Everything else, including cluster notification and
 * template rendering, is handed to the superclass through the constructor.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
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

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

@ConfluenceComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class ConfluenceSamlSsoService
  extends AbstractSamlSsoService {
  /**
   * Kept here and not passed to the superclass, because only isLoggedInUser uses it.
   */
  private final AuthenticatorHook authenticatorHook;

  @Inject
  public ConfluenceSamlSsoService(
    SAMLWrapper samlWrapper,
    RunningConfiguration pluginConfiguration,
    @ConfluenceImport ApplicationProperties applicationProperties,
    AuthenticatorHook authenticatorHook,
    ClusterNotificator clusterNotificator,
    @ConfluenceImport TemplateRenderer templateRenderer,
    ResponseIDStore responseIdStore,
    AuthenticationTrackerRepository authenticationTrackerRepository,
    IdpByRequestHeaderSelector idpByRequestHeaderSelector,
    CleanupJobScheduler cleanupJobScheduler) {
    super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
    this.authenticatorHook = authenticatorHook;
  }

  @Override
  public String getRelativeNossoLoginPageUrl() {
    // The nosso parameter marks this login page request as one that should not start SSO. The path
    // is prefixed with getRelativeBaseUrl.
    return getRelativeBaseUrl() + "/login.action?nosso";
  }

  @Override
  protected String getRelativeDefaultLoginPageUrl() {
    // Unlike the nosso URL, this path carries no getRelativeBaseUrl prefix.
    return "/login.action";
  }

  @Override
  public boolean isLoggedInUser(HttpServletRequest request) {
    return authenticatorHook.isLoggedInUser(request);
  }

  @Override
  public String getRelativeRedirectUrlForLogout(HttpServletRequest request) {
    // Two request shapes count as logout. With a base URL of "/wiki", "/login.action?logout=true"
    // or "/logout.action" both give "/wiki/plugins/servlet/samlsso/logout".
    // "/login.action?logout=false" gives null.
    String servletPath = request.getServletPath();
    if ((servletPath.equals("/login.action")) && 
      (request.getParameter("logout") != null)) {
      String logout = request.getParameter("logout");
      // Only the exact lowercase value "true" counts. Other values fall through to the
      // "/logout.action" check, which fails for "/login.action", so the method returns null.
      if ("true".equals(logout)) {
        return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
      }
    }

    // "/logout.action" is redirected whatever its parameters are.
    if (servletPath.equals("/logout.action")) {
      return getRelativeBaseUrl() + "/plugins/servlet/samlsso/logout";
    }

    // null is returned for every request that is not recognised as a Confluence logout.
    return null;
  }

  @Override
  public boolean isConfluence()
  {
    // Always true in this class.
    return true;
  }
}
