package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

/**
 * Directory adapter for Bitbucket, giving access to its directories and groups.
 */
@BitbucketComponent
public class BitbucketDirectoryAdapter extends AbstractDirectoryAdapter {

    private final UserService userService;

    @Inject
    public BitbucketDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
                                     @BitbucketImport TransactionTemplate transactionTemplate,
                                     @BitbucketImport DirectoryManager directoryManager,
                                     @BitbucketImport CrowdDirectoryService crowdDirectoryService,
                                     @BitbucketImport UserService userService) {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.userService = userService;
    }

    @Nonnull
    @Override
    public List<String> getGroupNames() {
        return Collections.emptyList();
    }

    @Override
    public boolean groupExists(String groupName) {
        return userService.existsGroup(groupName);
    }
}
