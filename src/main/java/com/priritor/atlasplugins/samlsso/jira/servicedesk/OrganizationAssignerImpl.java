/*
 * Assigns a Jira user to Service Desk customer organizations by name through the Service Desk
 * OrganizationService. Each single assignment first asks JiraUtil for an active administrator with
 * the Service Desk role, and every service call runs as that user. The organization is looked up
 * by paging through all organizations twenty at a time, optionally created when absent, and the
 * user is then added to it. A newly created organization is also added to each non-archived
 * service desk project, and outcomes are reported through the given tracker.
 */
package com.priritor.atlasplugins.samlsso.jira.servicedesk;

import com.atlassian.fugue.Either;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.priritor.atlasplugins.samlsso.jira.JiraUtil;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no component annotation; OrganizationAssignerWrapper builds instances with the service
 * objects it obtained.
 */
public class OrganizationAssignerImpl implements OrganizationAssigner {

   private static final Logger logger = LoggerFactory.getLogger(OrganizationAssignerImpl.class);
   
   private final OrganizationService organizationService;
   private final JiraUtil jiraUtil;
   private final ProjectManager projectManager;
   private final ServiceDeskManager serviceDeskManager;

   public OrganizationAssignerImpl(JiraUtil jiraUtil,
                                   OrganizationService organizationService,
                                   ProjectManager projectManager,
                                   ServiceDeskManager serviceDeskManager
                                  ) {
       this.organizationService = organizationService;
       this.jiraUtil = jiraUtil;
       this.projectManager = projectManager;
       this.serviceDeskManager = serviceDeskManager;
   }


   @Override
   public boolean assign(@Nonnull ApplicationUser userToBeAssigned, Collection<String> organizationNames, boolean createIfUnknown, SAMLAuthenticationTracker tracker) {
	   // Every name is attempted, because each assign call runs before the OR. The result is true
	   // if at least one name was assigned, and false for an empty collection. Example: names
	   // ["A", "B"], where only B exists and createIfUnknown is false, record one error for A and
	   // return true.
	   boolean ret = false;
	   for (String organizationName : organizationNames) {
		   boolean result = assign(userToBeAssigned, organizationName, createIfUnknown, tracker);
		   ret = ret || result;
	   }
	   return ret;
   }

   @Override
   public boolean assign(@Nonnull ApplicationUser userToBeAssigned, @Nonnull String organizationName, boolean createIfUnknown, SAMLAuthenticationTracker tracker) {
	   // Looked up again on every call. Without a suitable administrator this returns false
	   // without writing to the tracker; only JiraUtil's own log error appears.
	   ApplicationUser adminUserWithServiceDeskRole = jiraUtil.findExecutionUser(true);
	   if (adminUserWithServiceDeskRole == null) {
		   return false;
	   }
	   
	   CustomerOrganization organization = findByName(adminUserWithServiceDeskRole, organizationName, tracker);
	   if (organization == null) {
		   // Creation is tried only after a full search found nothing. If creation fails too, the
		   // "Could not find" error is recorded in addition to create's own error.
		   if (createIfUnknown) {
			   organization = create(adminUserWithServiceDeskRole, organizationName, tracker);
		   }
		   if (organization == null) {
			   tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not find organization {}", organizationName);
			   return false;
		   }
	   }
	   
	   final UsersOrganizationUpdateParameters updateParameters = organizationService.newUsersOrganizationUpdateParametersBuilder()
	            .organization(organization)
	            .users(Collections.singleton(userToBeAssigned))
	            .build();

	   // The Either holds an error on the left and a success value on the right. Each map only
	   // logs on its side and passes the value through, and getOrNull yields the right value or
	   // null. The result is therefore true only when the service reported success.
	   return organizationService.addUsersToOrganization(adminUserWithServiceDeskRole, updateParameters).left().map(error -> {
		   tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Assigning {} to {} failed: {}", userToBeAssigned.getName(),
				   organizationName, error.getMessage().getMessage());
	       return error;
       }).right().map(unit -> {
    	   tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Assigned user {} to organization {}", userToBeAssigned.getName(), organizationName);
           return unit;
       }).getOrNull() != null;
   }

	/**
	 * creates an organization via Jira Service Desk API
	 * 
	 * @param adminUserWithServiceDeskRole - the user with which permission check will be performed
	 * @param name - the name of the organization to create
	 * @return CustomerOrganization
	 */
	@Override
	public CustomerOrganization create(@Nonnull ApplicationUser adminUserWithServiceDeskRole, @Nonnull String name, SAMLAuthenticationTracker tracker) {
      // Returns the created organization, or null when the service returns an error. Attaching the
      // organization to service desks happens inside the success branch, before the success
      // message is logged.
      return organizationService.createOrganization(adminUserWithServiceDeskRole, organizationService.newCreateBuilder().name(name).build()).left().map(error -> {
    	  tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Creating Organization {} failed: {}", name, error.getMessage().getMessage());
          return error;
      }).right().map(orga -> {
    	  AddOrganizationToAllServicedesks(adminUserWithServiceDeskRole, orga, organizationService);
    	  tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Created Organization {}:{}", orga.getId(), orga.getName());
          return orga;
      }).getOrNull();
   }

   /**
    * Scans every project known to ProjectManager and matches the project type key "service_desk"
    * exactly. Each match is resolved to its service desk id, and the organization is added to it
    * as the given admin user.
    */
   private void AddOrganizationToAllServicedesks(ApplicationUser adminUserWithServiceDeskRole,
			CustomerOrganization orga, OrganizationService organizationService) {
		// add the organization to every non-archived Service Desk project individually
		List<Project> projects = projectManager.getProjects();
		for (Project project : projects) {
			if(project.getProjectTypeKey().getKey().equals("service_desk") && !project.isArchived()){
				Integer serviceDeskId = serviceDeskManager.getServiceDeskForProject(project).right().get().getId();
				logger.info("Found Jira ServiceDesk {} with ServiceDeskId {}, now adding new organization to it.", project.getKey(), serviceDeskId);
				OrganizationServiceDeskUpdateParameters organizationServiceDeskUpdateParameters = organizationService.newOrganizationServiceDeskUpdateParametersBuilder().organization(orga).serviceDeskId(serviceDeskId).build();
				organizationService.addOrganizationToServiceDesk(adminUserWithServiceDeskRole, organizationServiceDeskUpdateParameters);
			}
		}
	}


/**
 * Scans one page in its iteration order and returns the first organization whose name equals the
 * argument exactly, case included. Returns null when the page has none.
 */
private CustomerOrganization findByName(String name, PagedResponse<CustomerOrganization> pagedResponse) {
	for (CustomerOrganization organization : pagedResponse) {
		if(organization.getName().equals(name)) {
			return organization;
		}
	}
	return null;
}

	

/**
 * Searches the pages of organizations for the one with the specified name
 * 
 * @param adminUserWithServiceDeskRole - the user with which permission check will be performed
 * @param name - the name to search for - needs to match exactly
 * @return CustomerOrganization
 */
@Override
public CustomerOrganization findByName(ApplicationUser adminUserWithServiceDeskRole, String name, SAMLAuthenticationTracker tracker) {
	// A fresh request per search, so paging always starts at the first page.
	final PagedRequestImpl pagedRequest = new PagedRequestImpl();
	
	PagedResponse<CustomerOrganization> pagedResponse = null;
	CustomerOrganization organization = null;
	do {
		// Must run before each query: the first call leaves start at 0 and later ones move it by
		// 20, giving starts 0, 20 and 40 for three rounds.
		pagedRequest.nextPage();
		final OrganizationsQuery organizationsQuery = organizationService.newOrganizationsQueryBuilder().pagedRequest(pagedRequest).build();
		final Either<AnError, PagedResponse<CustomerOrganization>> organizations = organizationService.getOrganizations(adminUserWithServiceDeskRole , organizationsQuery);
		// An error response ends the search with null even if earlier pages were scanned, and the
		// error itself is not reported to the tracker.
		if(organizations.isRight()) {
			pagedResponse = organizations.right().get();
			organization = findByName(name, pagedResponse);
		} else {
			pagedResponse = null;
		}
	} while(organization == null && pagedResponse != null && pagedResponse.hasNextPage());
	
	return organization;
}




	/**
	 * Non-static inner class holding the mutable paging position for one search. It must not be
	 * shared between searches, since nextPage only moves forward.
	 */
	private class PagedRequestImpl implements PagedRequest {

		private int start = 0;
	    private static final int LIMIT = 20;

	    /**
	     * Separates the first nextPage call, which must fetch the page at start 0, from later
	     * calls that advance.
	     */
	    private boolean nextPageCalled = false;

	    public void nextPage() {
	        if (!nextPageCalled) {
	            nextPageCalled = true;
	        } else {
	            start += LIMIT;
	        }   
	    }

	    @Override
	    public int getStart() {
	        return start;
	    }

	    @Override
	    public int getLimit() {
	        return LIMIT;
	    }
	}

}
