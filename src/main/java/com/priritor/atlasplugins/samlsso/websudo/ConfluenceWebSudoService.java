/*
 * Backs web sudo on Confluence by passing the enabled check, the session check and session start
 * straight to Confluence's WebSudoManager. Token handling is inherited unchanged from
 * AbstractWebSudoService.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

@ConfluenceComponent
public class ConfluenceWebSudoService extends AbstractWebSudoService {
  private final WebSudoManager confluenceWebSudoManager;

  /**
   * The manager is imported from the host under the bean name "confWebSudoManager", so that name
   * must match what the host exposes.
   */
  @Inject
  public ConfluenceWebSudoService(
      @ConfluenceImport("confWebSudoManager")
      final WebSudoManager confluenceWebSudoManager
  ) {
    this.confluenceWebSudoManager = confluenceWebSudoManager;
  }

  /**
   * Each of the three overrides is a single delegation, so the answers are exactly what the host
   * manager gives for the same arguments.
   */
  @Override
  public boolean isEnabled() {
    return this.confluenceWebSudoManager.isEnabled();
  }

  @Override
  public boolean hasValidSession(HttpSession httpSession) {
    return this.confluenceWebSudoManager.hasValidSession(httpSession);
  }

  @Override
  public void startSession(HttpServletRequest request, HttpServletResponse response) {
    this.confluenceWebSudoManager.startSession(request, response);
  }
}
