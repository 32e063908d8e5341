/*
 * Contract for starting an extra authentication step from an HTTP request, issuing and redeeming
 * confirm tokens for a status id, reading that status back, and matching a status against the
 * current request's session.
 */
package de.priritor.samlauth.api;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

public interface AdditionalAuthenticationService {

	public static final String SESSION_ATTRIBUTE_PREFIX = "ADDITIONALAUTH_";

	AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest request, String reason);

	String createConfirmToken(@Nonnull String statusId);

	boolean confirm(@Nonnull String token);

	AdditionalAuthenticationStatus getStatus(@Nonnull String statusId);

	boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest request);

	boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest request, boolean checkUser);

	/**
	 * Passes checkUser as true, so the two-argument form also compares the user.
	 */
	default boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest request) {
		return isSameSession(status, request, true);
	}

}
