// Stand-in for Atlassian Bitbucket's HttpAuthenticationSuccessHandler: called by the host after each login.
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationSuccessHandler {

    boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context);
}
