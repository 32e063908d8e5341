/*
 * Stands in for web sudo on the hosts named by its component annotations, where the feature is
 * treated as off. Tokens can still be created and resolved through the inherited map. Only the two
 * session methods log a warning, because callers are expected to check isEnabled first.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
@BitbucketComponent
@FecruComponent
public class NoOpWebSudoService extends AbstractWebSudoService {
  private static final Logger logger = LoggerFactory.getLogger(NoOpWebSudoService.class);

  @Override
  public boolean isEnabled() {
    // Because this is false, WebSudoServlet redirects straight to the destination and never calls
    // the two methods below.
    return false;
  }

  @Override
  public boolean hasValidSession(HttpSession httpSession) {
    // Reporting no valid session means a caller that skips isEnabled would see web sudo as never
    // active.
    logger.warn("hasValidSession() in NoOpWebSudoService always returns false.");
    return false;
  }

  @Override
  public void startSession(HttpServletRequest request, HttpServletResponse response) {
    logger.warn("startSession() in NoOpWebSudoService does nothing.");
  }
}
