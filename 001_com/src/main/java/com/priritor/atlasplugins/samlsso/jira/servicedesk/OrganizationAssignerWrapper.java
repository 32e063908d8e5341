package com.priritor.atlasplugins.samlsso.jira.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.priritor.atlasplugins.samlsso.jira.JiraUtil;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.LoggingAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class OrganizationAssignerWrapper {

	private static final Logger logger = LoggerFactory.getLogger(OrganizationAssignerWrapper.class);
    private final JiraUtil jiraUtil;
    private final ProjectManager projectManager;
    private OrganizationAssigner organizationAssigner = new NoOpOrganizationAssigner();
	
	@Autowired
	public OrganizationAssignerWrapper(JiraUtil jiraUtil, 
    								   @JiraImport ProjectManager projectManager) {
		this.jiraUtil = jiraUtil;
		this.projectManager = projectManager;
		create(LoggingAuthenticationTracker.INSTANCE); // initial attempt; get() retries while only the no-op assigner is available
	}
	
	public OrganizationAssigner get(AuthenticationTracker tracker) {
		if (organizationAssigner instanceof NoOpOrganizationAssigner) {
			// In case some other bundle provided OrganizationService & ServiceDeskManager later, we recheck each time and create anew once we have some!
			create(tracker);
		}
		return organizationAssigner;
	}
  
	private void create(AuthenticationTracker tracker) {
		final OsgiContainerManager osgiContainerManager = ComponentAccessor.getComponentOfType(OsgiContainerManager.class);
		final ServiceTracker organizationServiceServiceTracker = osgiContainerManager.getServiceTracker("com.atlassian.servicedesk.api.organization.OrganizationService");
		final ServiceTracker serviceDeskManagerServiceTracker = osgiContainerManager.getServiceTracker("com.atlassian.servicedesk.api.ServiceDeskManager");
		if (organizationServiceServiceTracker == null || serviceDeskManagerServiceTracker == null) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "At least one ServiceTracker is null, returning NoOpOrganizationAssigner");
			organizationAssigner = new NoOpOrganizationAssigner();
		}
		else {
			final Object organizationService = organizationServiceServiceTracker.getService();
			final Object serviceDeskManagerService = serviceDeskManagerServiceTracker.getService();
			if (organizationService == null || !(organizationService instanceof OrganizationService) || serviceDeskManagerService == null || !(serviceDeskManagerService instanceof ServiceDeskManager)) {
				if (organizationService == null) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "organizationService is null, will return NoOpOrganizationAssigner");
				}
				if (serviceDeskManagerService == null) {
					tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "serviceDeskManagerService is null, will return NoOpOrganizationAssigner");
				}
				
				organizationAssigner = new NoOpOrganizationAssigner();
			}
			else {
				tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Creating new OrganizationAssignerImpl with OrganizationService and ServiceDeskManager.");
				organizationAssigner = new OrganizationAssignerImpl(this.jiraUtil, (OrganizationService)organizationService, this.projectManager, (ServiceDeskManager)serviceDeskManagerService);
			}
		}
	}
  
}
