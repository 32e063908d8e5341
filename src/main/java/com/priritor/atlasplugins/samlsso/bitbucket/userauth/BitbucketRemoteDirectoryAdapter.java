package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import jakarta.inject.Inject;

import java.security.Principal;

/**
 * Adapter for remote user stuff in Bitbucket. A user who never authenticated has no crowd attribute lastAuthenticated.
 */
@BitbucketComponent
public class BitbucketRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

    private final CrowdService crowdService;

    @Inject
    public BitbucketRemoteDirectoryAdapter(@BitbucketImport DirectoryInstanceLoader directoryInstanceLoader,
                                           @BitbucketImport CrowdService crowdService) {
        super(directoryInstanceLoader, crowdService);
        this.crowdService = crowdService;
    }

    @Override
    protected boolean isFirstLogin(Principal principal) {
        UserWithAttributes user = crowdService.getUserWithAttributes(principal.getName());
        return user == null || user.getValue("lastAuthenticated") == null;
    }
}
