// Stand-in for Atlassian's Jira XsrfCheckResult: the outcome of an XSRF token check.
package com.atlassian.jira.security.xsrf;

public interface XsrfCheckResult {
    boolean isValid();
}
