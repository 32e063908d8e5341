/*
 * Holds Jira's default URL patterns as comma-separated regular expressions; the private
 * constructor and the abstract modifier keep the class from being instantiated.
 */
package com.priritor.atlasplugins.samlsso.jira;

public abstract class JiraDefaults {
    public static final String DISMISS_URL = ".*/secure/johnson/events/dismiss";

    static final String NON_SSO_DESTINATIONS = DISMISS_URL + ",.*/plugins/servlet/applinks.*,.*applicationlinks.*";
    static final String ENFORCE_SSO_URLS = "/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*";

    private JiraDefaults() {
    }
}
