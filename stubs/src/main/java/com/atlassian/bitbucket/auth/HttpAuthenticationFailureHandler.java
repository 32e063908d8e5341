// Stand-in for Atlassian Bitbucket's HttpAuthenticationFailureHandler: called by the host after a failed login; true
// when it has answered the request.
package com.atlassian.bitbucket.auth;

import java.io.IOException;

public interface HttpAuthenticationFailureHandler {

    boolean onAuthenticationFailure(HttpAuthenticationFailureContext context) throws IOException;
}
