package com.priritor.atlasplugins.samlsso.jira.servicedesk;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Assigns users to Service Desk customer organizations. Callers must handle false and null from
 * every method, because the no-op implementation returns only those. In findByName and create, the
 * passed user's permissions are checked. findExecutionUser(true) in JiraUtil returns a user of
 * that kind: an active administrator with the Service Desk role.
 */
public interface OrganizationAssigner {
	
	/**
	 * 
	 * @param userToBeAssigned - user to be assigned to the specified organization
	 * @param organizationNames - organization names - needs to match exactly
	 * @param createIfUnknown - create organization name if true, and no organization with that name was found
	 * @return returns true if assignment was successful, false otherwise
	 */
	public boolean assign(@Nonnull ApplicationUser userToBeAssigned, Collection<String> organizationNames, boolean createIfUnknown, SAMLAuthenticationTracker tracker);

	/**
	 *
	 * @param userToBeAssigned - user to be assigned to the specified organization
	 * @param organizationName - organization name - needs to match exactly
	 * @param createIfUnknown - create organization name if true, and no organization with that name was found
	 * @return returns true if assignment was successful, false otherwise
	 */
	public boolean assign(@Nonnull ApplicationUser userToBeAssigned, @Nonnull String organizationName, boolean createIfUnknown, SAMLAuthenticationTracker tracker);

	/**
	 * Searches the pages of organizations for the one with the specified name
	 * 
	 * @param adminUserWithServiceDeskRole - the user with which permission check will be performed
	 * @param name - the name to search for - needs to match exactly
	 * @return CustomerOrganization
	 */
	public CustomerOrganization findByName(@Nonnull ApplicationUser adminUserWithServiceDeskRole, String name, SAMLAuthenticationTracker tracker);
	
	/**
	 * creates an organization via Jira Service Desk API
	 * 
	 * @param adminUserWithServiceDeskRole - the user with which permission check will be performed
	 * @param name - the name of the organization to create
	 * @return CustomerOrganization
	 */
	public CustomerOrganization create(@Nonnull ApplicationUser adminUserWithServiceDeskRole, @Nonnull String name, SAMLAuthenticationTracker tracker);
   
}
