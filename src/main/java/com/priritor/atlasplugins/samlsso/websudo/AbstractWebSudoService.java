/*
 * Keeps one token-to-status-id map per service instance: createToken stores a fresh token against
 * a status id, and getStatusId later resolves that token back.
 */
package com.priritor.atlasplugins.samlsso.websudo;

import com.priritor.atlasplugins.samlsso.AgingMap;
import com.priritor.atlasplugins.samlsso.TokenGenerator;

public abstract class AbstractWebSudoService implements WebSudoService {
  /**
   * The map is built with 600,000 (60_000L × 10) as its argument; how entries age out is left to
   * AgingMap.
   */
  private final AgingMap<String, String> authenticationRequestMap =
      new AgingMap<>(60_000L * 10);

  @Override
  public String createToken(String statusId) {
    String token = TokenGenerator.create(10);
    this.authenticationRequestMap.put(token, statusId);
    return token;
  }

  @Override
  public String getStatusId(String token) {
    return this.authenticationRequestMap.get(token);
  }
}
