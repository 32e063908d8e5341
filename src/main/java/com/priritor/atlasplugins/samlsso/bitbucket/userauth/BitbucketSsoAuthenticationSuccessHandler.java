/*
 * Runs after a successful Bitbucket login and acts only when the existing HTTP session holds the
 * attribute ssoAuthenticated set to "true". In that case it clears the user's captcha challenge
 * under temporarily raised system-admin permission. If the running configuration asks for it, it
 * also issues a remember-me cookie. The session is read but never created, and the method returns
 * false on every path.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.auth.RememberMeService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

@BitbucketComponent("BitbucketSsoAuthenticationSuccessHandler")
public class BitbucketSsoAuthenticationSuccessHandler implements HttpAuthenticationSuccessHandler {

    private final RememberMeService rememberMeService;
    private final RunningConfiguration pluginConfiguration;
    private final UserAdminService userAdminService;
    private final SecurityService securityService;

    @Inject
    public BitbucketSsoAuthenticationSuccessHandler(@BitbucketImport RememberMeService rememberMeService, RunningConfiguration pluginConfiguration, @BitbucketImport UserAdminService userAdminService, @BitbucketImport SecurityService securityService) {
        this.rememberMeService = rememberMeService;
        this.pluginConfiguration = pluginConfiguration;
        this.userAdminService = userAdminService;
        this.securityService = securityService;
    }

    @Override
    public boolean onAuthenticationSuccess(@Nonnull HttpAuthenticationSuccessContext context) {
        HttpServletRequest request = context.getRequest();
        // Passing false means a login without a session does not get a new one, and with no
        // session there can be no SAML flag to check.
        HttpSession session = request.getSession(false);
        if (session == null)
            return false;
        // The attribute is cast directly, so a non-String value stored under this name would throw
        // ClassCastException here.
        String ssoAuthenticated = (String) session.getAttribute("ssoAuthenticated");
        
        if (ssoAuthenticated!=null && ssoAuthenticated.equals("true")) {
            //Clear any pending captcha challenge of the user after a SAML login
            securityService
                .withPermission(Permission.SYS_ADMIN, "reset captcha on successful login")
                .call(() -> {
                    // The user is read inside the elevated call, and the name is passed to the
                    // admin service, which needs SYS_ADMIN.
                    String username = context.getUser().getName();
                    userAdminService.clearCaptchaChallenge(username);
                    return null;
                });
            // The cookie is only created for SSO-flagged logins, because this check sits inside
            // the ssoAuthenticated branch.
            if (pluginConfiguration.isSetRememberMeCookie())
                rememberMeService.createCookie(context.getRequest(), context.getResponse());
        }
        return false;
    }

}
