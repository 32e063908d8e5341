/*
 * Stands in for OrganizationAssigner when the Service Desk services cannot be obtained. Both
 * assign variants report failure with false, and create and findByName return null. None of them
 * touches the user, the names or the tracker, so no message explaining the failure is produced.
 */
package com.priritor.atlasplugins.samlsso.jira.servicedesk;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Fallback assigner that does nothing, used while the Service Desk services are not available.
 */
public class NoOpOrganizationAssigner implements OrganizationAssigner {

   @Override
   public boolean assign(@Nonnull ApplicationUser userToBeAssigned, Collection<String> organizationNames, boolean createIfUnknown, SAMLAuthenticationTracker tracker) {
       // Callers see this exactly like a failed assignment of every name.
       return false;
   }
   
   @Override
   public boolean assign(@Nonnull ApplicationUser userToBeAssigned, @Nonnull String organizationName, boolean createIfUnknown, SAMLAuthenticationTracker tracker) {
	   return false;
   }

   @Override
   public CustomerOrganization create(@Nonnull ApplicationUser adminUserWithServiceDeskRole, @Nonnull String name, SAMLAuthenticationTracker tracker) {
       return null;
   }

   @Override
   public CustomerOrganization findByName(@Nonnull ApplicationUser adminUserWithServiceDeskRole, String name, SAMLAuthenticationTracker tracker) {
       return null;
   }
   
}
