/*
 * State of one extra authentication attempt: its id, a message, success, confirmed and done flags,
 * a last-modified time and an optional user id.
 */
package de.priritor.samlauth.api;

import jakarta.annotation.Nullable;

public interface AdditionalAuthenticationStatus {

	String getId();

	String getStatusMessage();

	boolean isSuccess();

	boolean isConfirmed();

	boolean isDone();

	long getLastModified();

	@Nullable
	String getUserId();

}
