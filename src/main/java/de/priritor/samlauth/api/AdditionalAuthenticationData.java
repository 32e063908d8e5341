/*
 * Read-only result of requesting extra authentication: an enabled flag, a status id and two URLs.
 */
package de.priritor.samlauth.api;

public interface AdditionalAuthenticationData {

	boolean isEnabled();

	String getStatusId();

	String getAuthenticationUrl();

	String getStatusUrl();

}
