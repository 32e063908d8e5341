package com.priritor.atlasplugins.samlsso.confluence;

public abstract class ConfluenceDefaults {
  /**
   * Default comma-delimited list of user agent strings for which SSO is not
   * applied.
   */
  public final static String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient";

  /**
   * Default comma-delimited list of destinations for which SSO is not applied.
   */
  public final static String NON_SSO_DESTINATIONS = "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks";

  /**
   * Empty string, so the default setter only turns null into "".
   */
  public final static String ENFORCE_SSO_URLS = "";
}
