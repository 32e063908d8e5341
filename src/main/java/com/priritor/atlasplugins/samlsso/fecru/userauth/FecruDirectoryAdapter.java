/*
 * Directory adapter for the product's users and groups. Group existence checks go to the product's
 * GroupService, while directory lookups are left to the base class. That base class receives the
 * remote adapter, transaction template and Crowd services passed in here.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crucible.spi.services.GroupService;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruDirectoryAdapter extends AbstractDirectoryAdapter {

    /**
     * Used only by groupExists; getGroupNames does not consult it.
     */
    private final GroupService groupService;

    @Autowired
    public FecruDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @FecruImport GroupService groupService, @FecruImport TransactionTemplate transactionTemplate, @FecruImport DirectoryManager directoryManager, @FecruImport CrowdDirectoryService crowdDirectoryService) {
        super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
        this.groupService = groupService;
    }

    /**
     * Group names are not listed here; always returns an empty list.
     */
    @Override
    public List<String> getGroupNames() {
        return Collections.emptyList();
    }

    @Override
    public boolean groupExists(String name) {
        // The result comes straight from GroupService.exist for the exact name given; no trimming
        // or case folding is done here.
        return groupService.exist(name);
    }
}
