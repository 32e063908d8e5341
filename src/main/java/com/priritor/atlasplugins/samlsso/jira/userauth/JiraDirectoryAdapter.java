package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

/**
 * Directory adapter for Jira, giving access to its directories and groups.
 */
@JiraComponent
@ExportAsService(DirectoryAdapter.class)
public class JiraDirectoryAdapter extends AbstractDirectoryAdapter {

    private final GroupManager groupManager;

    @Inject
    public JiraDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter,
                                @JiraImport TransactionTemplate transactionTemplate,
                                @JiraImport DirectoryManager directoryManager,
                                @JiraImport CrowdDirectoryService crowdDirectoryService,
                                @JiraImport GroupManager groupManager) {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.groupManager = groupManager;
    }

    @Nonnull
    @Override
    public List<String> getGroupNames() {
        return Collections.emptyList();
    }

    @Override
    public boolean groupExists(String groupName) {
        return groupManager.getGroup(groupName) != null;
    }
}
