// Stand-in for Atlassian Seraph's SecurityConfig: the host's security configuration.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.service.rememberme.RememberMeService;

public interface SecurityConfig {

    Authenticator getAuthenticator();

    RememberMeService getRememberMeService();
}
