/*
 * Bamboo remote-directory adapter that supplies the base class with a first-login check; all other
 * behaviour comes from AbstractRemoteDirectoryAdapter. The check reads Bamboo's per-user login
 * information through LoginInformationManager's loginInformationDao field by reflection. An
 * authentication count of zero is treated as a first login.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.LoginInformation;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.spring.container.ContainerManager;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import jakarta.inject.Inject;

import java.lang.reflect.Field;
import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for remote user stuff in Bamboo. The first login is detected from
 * the login information, which is read via reflection.
 */
@BambooComponent
public class BambooRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

    private final Logger logger = LoggerFactory.getLogger(BambooRemoteDirectoryAdapter.class);

    @Inject
    public BambooRemoteDirectoryAdapter(@BambooImport DirectoryInstanceLoader directoryInstanceLoader,
            @BambooImport CrowdService crowdService) {
        super(directoryInstanceLoader, crowdService);
    }

    @Override
    protected boolean isFirstLogin(Principal principal) {
        final LoginInformationManager loginInformationManager
                = (LoginInformationManager) ContainerManager.getComponent("loginInformationManager");
        try {
            // The field is looked up on the LoginInformationManager type and then read from the
            // container's instance; setAccessible lets that read succeed whatever the field's
            // declared access.
            final Field loginInformationDaoField = LoginInformationManager.class.getDeclaredField("loginInformationDao");
            loginInformationDaoField.setAccessible(true);
            final LoginInformationDao loginInformationDao = (LoginInformationDao) loginInformationDaoField.get(loginInformationManager);
            final LoginInformation loginInformationByUserName
                    = loginInformationDao.getLoginInformationByUserName(principal.getName());
            // A user with no login information at all is reported as not a first login.
            if (loginInformationByUserName == null) {
                return false;
            }
            return loginInformationByUserName.getAuthenticationCount() == 0;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.warn("Could not read login information from user.", e);
        }
        return false;
    }
}
