// Stand-in for Atlassian Bitbucket's HttpAuthenticationFailureContext: the request of a failed login, its user and why it failed.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationFailureContext extends HttpAuthenticationContext {

    AuthenticationException getAuthenticationException();

    String getUsername();
}
