/*
 * Jira fallback values that JIRAConfigurationDefaultSetter writes into configuration fields that
 * are null or blank.
 */
package com.priritor.atlasplugins.samlsso.jira;

public abstract class JIRADefaults {

	public static final String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient";

	/**
	 * The first entry is URL-encoded because destinations are compared in re-encoded form.
	 */
	public static final String NON_SSO_DESTINATIONS = "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks";

	public static final String GROUP_FOR_ENABLEMENT = "jira-users";

}
