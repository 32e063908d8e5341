/*
 * Bamboo's directory adapter, exported as the DirectoryAdapter service, with directory and
 * remote-directory work left to the inherited base class. Group existence is asked of Bamboo's
 * user manager, and the directory list comes from Crowd's directory manager. Group names are never
 * enumerated, so callers that list groups see none even when groupExists confirms a named group.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

/**
 * Directory adapter for Bamboo, giving access to its directories and groups.
 */
@BambooComponent
@ExportAsService(DirectoryAdapter.class)
public class BambooDirectoryAdapter extends AbstractDirectoryAdapter {

    private final BambooUserManager bambooUserManager;
    private final DirectoryManager directoryManager;

    @Inject
    public BambooDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
                                  @BambooImport TransactionTemplate transactionTemplate,
                                  @BambooImport DirectoryManager directoryManager,
                                  @BambooImport CrowdDirectoryService crowdDirectoryService,
                                  @BambooImport BambooUserManager bambooUserManager) {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.bambooUserManager = bambooUserManager;
        // The same directory manager goes to the base class and is also kept here for
        // getAllDirectories.
        this.directoryManager = directoryManager;
    }

    @Nonnull
    @Override
    public List<String> getGroupNames() {
        // The returned list is immutable, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public boolean groupExists(String groupName) {
        // A null result from the user manager is read as "no such group"; any non-null group
        // counts as existing.
        return this.bambooUserManager.getGroup(groupName) != null;
    }

    @Override
    public List<Directory> getAllDirectories() {
        // Passes through whatever the directory manager returns, with no filtering, for example by
        // whether a directory is active.
        return this.directoryManager.findAllDirectories();
    }
}
