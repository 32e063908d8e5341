/*
 * Picks a Jira user to run privileged operations as. findExecutionUser reads the Jira
 * administrators from UserUtil and falls back to the system administrators only when that list is
 * empty. It returns the first active one in iteration order. With forOrganizationAssignment set,
 * the user must also hold an application role named exactly "JIRA Service Desk", looked up through
 * ApplicationRoleManager. Every failure path logs an error and returns null, so callers must check
 * the result.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(JiraUtil.class);
    
    private final UserUtil userUtil;
    private final ApplicationRoleManager applicationRoleManager;

    @Autowired
    public JiraUtil(@JiraImport UserUtil userUtil, 
                    @JiraImport ApplicationRoleManager applicationRoleManager) {
        this.userUtil = userUtil;
        this.applicationRoleManager = applicationRoleManager;
    }
		
    /**
     * Plain administrator lookup, without the Service Desk role requirement.
     */
    public ApplicationUser findExecutionUser() {
    	return findExecutionUser(false);
    }

    public ApplicationUser findExecutionUser(boolean forOrganizationAssignment) {
    	
        Collection<ApplicationUser> adminUsers = userUtil.getJiraAdministrators();
	
        // Only changes the wording of the error messages below; the selection itself branches on
        // the flag again further down.
        String textForLogger = "";
        if (forOrganizationAssignment) {
			// If we assign organizations, Administrator is not sufficient - Jira Service Desk is needed as well!
			textForLogger = "and/ or Jira Service Desk organization ";
		}
			
        // The fallback runs only when no administrators exist at all. If administrators exist but
        // none is active or has the role, system administrators are never tried and null is
        // returned.
        if (adminUsers.isEmpty()) {
			logger.debug("Found no Administrators, checking for System Administrators");
			adminUsers = userUtil.getJiraSystemAdministrators();
			// Without any (system) admin the operation cannot be performed
			if (adminUsers.isEmpty()) {
				logger.error("Could not find any user with Administrator- or System Administrator- privileges, user create " + textForLogger + "operations will fail!");
				return null;
			}
		}
		
		Iterator<ApplicationUser> adminUserIterator = adminUsers.iterator();
		if (!adminUserIterator.hasNext()) {
			logger.error("Could not find any active user with Administrator-privileges, user create " + textForLogger + "operations will fail!");
			return null;
		}

		ApplicationUser adminUser = adminUserIterator.next();
		if (forOrganizationAssignment) {
			// Here we need to find an active user with Jira Service Desk application access
			boolean hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
			while(!adminUser.isActive() || !hasJiraServiceDeskApplicationAccess) {
				if(adminUserIterator.hasNext()){
					adminUser = adminUserIterator.next();
					hasJiraServiceDeskApplicationAccess = checkJiraServiceDeskApplicationAccess(applicationRoleManager.getRolesForUser(adminUser));
				}
				else {
					logger.error("Could not find any active user with Administrator-privileges, user create " + textForLogger + "operations will fail!");
					return null;
				}
			}
		}
		else {
			// assure adminUser is present && active
			while(!adminUser.isActive()){
				if(adminUserIterator.hasNext()){
					adminUser = adminUserIterator.next();
				}
				else {
					logger.error("Could not find any active user with Administrator-privileges, user create " + textForLogger + "operations will fail!");
					return null;
				}
			}
		}
		
		logger.debug("Performing operation as user '{}'", adminUser.getUsername());
		return adminUser;
	}
    
    /**
     * Matches role names exactly and case-sensitively; a null role set, or one without that name,
     * counts as no access.
     */
    private boolean checkJiraServiceDeskApplicationAccess(Set<ApplicationRole> rolesForUser) {
		if(rolesForUser == null) {
			return false;
		}
		for (ApplicationRole applicationRole : rolesForUser) {
			if(applicationRole.getName().equals("JIRA Service Desk")) {
				return true;
			}
		}
		return false;
	}
    
}
