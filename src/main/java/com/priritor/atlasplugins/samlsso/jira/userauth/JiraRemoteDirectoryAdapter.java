/*
 * Jira version of the remote directory adapter, exported as a service under the
 * RemoteDirectoryAdapter interface. The directory loader and Crowd service go to the base class,
 * and this class only answers whether a principal is logging in for the first time, using Jira's
 * login statistics.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ExportAsService({RemoteDirectoryAdapter.class})
public class JiraRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(JiraRemoteDirectoryAdapter.class);

    // Source of the per-user login count used by isFirstLogin.
    private final LoginService loginService;

    @Inject
    public JiraRemoteDirectoryAdapter(@JiraImport DirectoryInstanceLoader directoryInstanceLoader,
                                      @JiraImport CrowdService crowdService,
                                      @JiraImport LoginService loginService) {
        super(directoryInstanceLoader, crowdService);
        this.loginService = loginService;
    }

    // A login counts as first when Jira reports a null or zero login count; e.g. a count of 0
    // gives true and 3 gives false. A null principal or missing login info gives false, so such
    // users are treated as having logged in before.
    @Override
    protected boolean isFirstLogin(@Nullable Principal principal) {
        if (principal == null) {
            logger.debug("Principal is null, returning false.");
            return false;
        }

        LoginInfo loginInfo = loginService.getLoginInfo(principal.getName());
        if (loginInfo == null) {
            logger.debug("LoginInfo is null for principal: {}, returning false.", principal.getName());
            return false;
        }

        Long loginCount = loginInfo.getLoginCount();
        logger.debug("Login count for principal {}: {}", principal.getName(), loginCount);
        return loginCount == null || loginCount == 0;
    }

}
