// Stand-in for Atlassian Bitbucket's HttpAuthenticationHandler: asked by the host who a request that has no logged-in
// user is; null when the handler does not know, an AuthenticationException when the login fails.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationHandler {

    ApplicationUser authenticate(HttpAuthenticationContext context);
}
