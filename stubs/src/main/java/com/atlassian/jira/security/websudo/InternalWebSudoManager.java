// Stand-in for Atlassian's Jira InternalWebSudoManager: Jira's websudo (secure administrator session).
package com.atlassian.jira.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public interface InternalWebSudoManager {
    boolean isEnabled();

    boolean hasValidSession(HttpSession session);

    void startSession(HttpServletRequest request, HttpServletResponse response);

    void markWebSudoRequest(HttpServletRequest request);
}
