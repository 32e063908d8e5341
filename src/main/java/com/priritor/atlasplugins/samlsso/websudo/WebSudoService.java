/*
 * Contract for the host's web sudo checks and session start, plus a token store that links a
 * return-URL token to an additional-authentication status id.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public interface WebSudoService {

  boolean isEnabled();

  boolean hasValidSession(HttpSession httpSession);

  void startSession(HttpServletRequest request, HttpServletResponse response);

  String createToken(String statusId);

  String getStatusId(String token);
}
