/*
 * Remote directory adapter for the product. It passes the directory loader and Crowd service to
 * the base class and treats every principal as logging in for the first time.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

    @Autowired
    public FecruRemoteDirectoryAdapter(@FecruImport DirectoryInstanceLoader directoryInstanceLoader, @FecruImport CrowdService crowdService) {
        super(directoryInstanceLoader, crowdService);
    }

    @Override
    protected boolean isFirstLogin (Principal principal){
        // True for every principal, whatever the directory holds.
        return true;
    }
}
