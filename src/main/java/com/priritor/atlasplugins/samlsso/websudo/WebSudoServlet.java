/*
 * Handles the browser's return after additional authentication and turns a confirmed, successful
 * authentication into an elevated web sudo session. It first resolves the requested destination
 * through SamlSsoService, using the authentication tracker named in the session. It redirects at
 * once if web sudo is off or already active. Otherwise it maps the token back to a status id and
 * checks in turn that the status exists, is confirmed, succeeded and belongs to this session. Any
 * failed check sends an error page instead of redirecting, and only a full pass starts web sudo
 * before redirecting.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;

import de.priritor.commons.util.StringUtil;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WebSudoServlet extends BasicServlet {
  private static final Logger logger = LoggerFactory.getLogger(WebSudoServlet.class);
  private final AdditionalAuthenticationService additionalAuthenticationService;
  private final WebSudoService webSudoService;
  private final AuthenticationTrackerRepository trackerRepository;

  @Inject
  public WebSudoServlet(
      SamlSsoService samlSsoService,
      AuthenticationTrackerRepository trackerRepository,
      AdditionalAuthenticationService additionalAuthenticationService,
      WebSudoService webSudoService,
      @ComponentImport final TemplateRenderer renderer
  ) {
    super(samlSsoService, renderer);
    this.additionalAuthenticationService = additionalAuthenticationService;
    this.webSudoService = webSudoService;
    this.trackerRepository = trackerRepository;
  }

  @Override
  public void processRequest(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response)
      throws IOException {
    // getSession(false) does not create a session, so a visitor without one gets 400 rather than
    // an empty new session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      sendGeneralError(response, HttpServletResponse.SC_BAD_REQUEST, "There is no active session.");
      return;
    }

    final String notSanitizedWebSudoDestinationParameter = request.getParameter("webSudoDestination");
    if (logger.isDebugEnabled()) {
      logger.debug("webSudoDestination-parameter is {}", StringUtil.sanitize(notSanitizedWebSudoDestinationParameter));
    }
    // The session's "tracker" attribute may be null. It is sanitized and passed to the repository,
    // which returns the tracker that getRedirectURL needs.
    String trackerIdAttr = (String) session.getAttribute("tracker");

    AuthenticationTracker tracker = this.trackerRepository
        .getOrCreateNewTracker(StringUtil.sanitize(trackerIdAttr));

    // The raw parameter goes into getRedirectURL, and sanitizing is applied only for logging.
    // Every redirect below uses this resolved URL, not the parameter.
    final String webSudoDestination = this.samlSsoService.getRedirectURL(request,
        notSanitizedWebSudoDestinationParameter,
        tracker);

    if (logger.isDebugEnabled()) {
      logger.debug("Websudo Destination is {}", StringUtil.sanitize(webSudoDestination));
    }

    // NoOpWebSudoService always returns false here, so on those hosts every request with a session
    // ends in this redirect.
    if (!webSudoService.isEnabled()) {
      // then let's just redirect to the destination directly.
      logger.debug("Websudo is not enabled");
      response.sendRedirect(webSudoDestination);
      return;
    }

    if (webSudoService.hasValidSession(session)) {
      logger.debug("Websudo is already active");
      response.sendRedirect(webSudoDestination);
      return;
    }

    // A token that was never created, or that the map no longer returns, gives a null status id
    // and a 401.
    final String token = request.getParameter("token");
    final String statusId = this.webSudoService.getStatusId(token);
    if (statusId == null) {
      sendGeneralError(response,
          HttpServletResponse.SC_UNAUTHORIZED,
          "Could not find an AdditionalAuthenticationResult for token " + token);
      return;
    }

    // The checks run in a fixed order: the status exists, it is confirmed, it succeeded and it
    // belongs to this session. Each failure returns 401 without starting web sudo.
    AdditionalAuthenticationStatus additionalAuthenticationStatus =
        this.additionalAuthenticationService.getStatus(statusId);
    if (additionalAuthenticationStatus == null) {
      sendGeneralError(response,
          HttpServletResponse.SC_UNAUTHORIZED,
          "Could not find an AdditionalAuthenticationResult for with id " + statusId);
      return;
    }
    if (!additionalAuthenticationStatus.isConfirmed()) {
      sendGeneralError(response,
          HttpServletResponse.SC_UNAUTHORIZED,
          "The additional authentication was not confirmed.");
      return;
    }
    // The service's status message is appended so the error page shows why the authentication
    // failed.
    if (!additionalAuthenticationStatus.isSuccess()) {
      sendGeneralError(response,
          HttpServletResponse.SC_UNAUTHORIZED,
          "The additional authentication was NOT successful: "
              + additionalAuthenticationStatus.getStatusMessage());
      return;
    }
    // Checks that the authentication was done from this request's session, so a token created for
    // another session cannot start web sudo here.
    if (!this.additionalAuthenticationService.isSameSession(additionalAuthenticationStatus, request)) {
      sendGeneralError(response,
          HttpServletResponse.SC_UNAUTHORIZED,
          "The authentication happened in a different session");
      return;
    }
    // Web sudo is started before the redirect, so it is already active when the destination is
    // loaded.
    this.webSudoService.startSession(request, response);
    logger.debug("Started WebSudo-Session");
    response.sendRedirect(webSudoDestination);
  }
}
