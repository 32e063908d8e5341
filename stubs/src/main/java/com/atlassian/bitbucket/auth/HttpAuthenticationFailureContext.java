// Stand-in for Atlassian Bitbucket's HttpAuthenticationFailureContext: what the host keeps about a failed login.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationFailureContext {

    AuthenticationException getAuthenticationException();

    String getUsername();
}
