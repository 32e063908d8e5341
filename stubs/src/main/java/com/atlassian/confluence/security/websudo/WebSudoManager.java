// Stand-in for Atlassian's Confluence WebSudoManager: secure administrator sessions.
package com.atlassian.confluence.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public interface WebSudoManager {

    boolean isEnabled();

    boolean hasValidSession(HttpSession session);

    void startSession(HttpServletRequest request, HttpServletResponse response);
}
