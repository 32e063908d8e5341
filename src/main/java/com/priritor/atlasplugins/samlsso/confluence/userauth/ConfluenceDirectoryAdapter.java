/*
 * Confluence directory adapter exported as the DirectoryAdapter service. It hands the remote
 * adapter, transaction template, directory manager and Crowd directory service to
 * AbstractDirectoryAdapter and answers group questions itself. Group listing is always empty,
 * while existence checks go to UserAccessor.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

@ConfluenceComponent
@ExportAsService({DirectoryAdapter.class})
public class ConfluenceDirectoryAdapter extends AbstractDirectoryAdapter {

	// Used only for group existence checks.
	private final UserAccessor userAccessor;

	@Inject
	public ConfluenceDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, @ConfluenceImport TransactionTemplate transactionTemplate, @ConfluenceImport("directoryManager") DirectoryManager directoryManager, @ConfluenceImport CrowdDirectoryService crowdDirectoryService, @ConfluenceImport UserAccessor userAccessor) {
		super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
		this.userAccessor = userAccessor;
	}

	@Override
	@Nonnull
	public List<String> getGroupNames() {
		// Always empty, whatever groups exist, so callers that enumerate groups get nothing even
		// when groupExists would report true.
		return Collections.emptyList();
	}

	@Override
	public boolean groupExists(String name) {
		// A lookup by name, where a null result means the group does not exist.
		return userAccessor.getGroup(name) != null;
	}
	
}
