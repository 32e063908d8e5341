/*
 * Adapts the abstract web sudo service to Jira by passing the enabled check, session validation
 * and session start to Jira's internal web sudo manager.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

@JiraComponent
public class JiraWebSudoService extends AbstractWebSudoService {
  private final InternalWebSudoManager internalWebSudoManager;

  @Inject
  public JiraWebSudoService(@JiraImport final InternalWebSudoManager internalWebSudoManager) {
    this.internalWebSudoManager = internalWebSudoManager;
  }

  @Override
  public boolean isEnabled() {
    return this.internalWebSudoManager.isEnabled();
  }

  @Override
  public boolean hasValidSession(HttpSession httpSession) {
    return this.internalWebSudoManager.hasValidSession(httpSession);
  }

  @Override
  public void startSession(HttpServletRequest request, HttpServletResponse response) {
    this.internalWebSudoManager.startSession(request, response);
    this.internalWebSudoManager.markWebSudoRequest(request);
    // The header is set only after both manager calls return, so it is not sent if either of them
    // throws.
    response.setHeader("X-Atlassian-WebSudo", "Has-Authentication");
  }

}
