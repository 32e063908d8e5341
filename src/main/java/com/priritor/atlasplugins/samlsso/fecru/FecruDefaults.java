/*
 * Holds the Fisheye/Crucible default strings that the default setter and frontend factory split
 * into lists.
 */
package com.priritor.atlasplugins.samlsso.fecru;

abstract class FecruDefaults
{
    // Configuration
    static final String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient";
    public static final String NON_SSO_DESTINATIONS = "/plugins/servlet/applinks.*,.*applicationlinks.*";
    static final String ENFORCE_SSO_URLS = "/";
}
