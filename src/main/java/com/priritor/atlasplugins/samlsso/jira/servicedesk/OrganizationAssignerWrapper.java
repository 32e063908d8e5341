/*
 * Writes the organization attribute of a user by assigning that user to Service Desk customer
 * organizations. It keeps one current OrganizationAssigner, which starts as the no-op variant.
 * create replaces it with OrganizationAssignerImpl only when the OSGi container yields both an
 * OrganizationService and a ServiceDeskManager. get repeats that attempt on each call until it
 * succeeds, after which the real assigner is kept. write takes the names from the attributes map,
 * resolves the user by name, and collects error-level tracker messages into the caller's message
 * list.
 */
package com.priritor.atlasplugins.samlsso.jira.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.priritor.atlasplugins.samlsso.jira.JiraUtil;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.LoggingAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.formatter.MessageFormatter;

import de.priritor.atlasuser.api.user.ProductAttributeWriter;

import java.util.List;
import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class OrganizationAssignerWrapper implements ProductAttributeWriter {

	private static final Logger logger = LoggerFactory.getLogger(OrganizationAssignerWrapper.class);
    private final JiraUtil jiraUtil;
    private final ProjectManager projectManager;
    /**
     * Replaced by create. Once an OrganizationAssignerImpl is stored, get no longer calls create,
     * so a later loss of the services is not noticed.
     */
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
		// The services are looked up by fully qualified interface name at run time through OSGi
		// service trackers, instead of being injected into the constructor.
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
			// The instanceof tests alone would reject null; the null checks only choose the debug
			// messages. A service object of another type therefore falls back to the no-op
			// assigner without any message.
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
				// Built with the service objects current at this moment; JiraUtil and
				// ProjectManager come from injection.
				organizationAssigner = new OrganizationAssignerImpl(this.jiraUtil, (OrganizationService)organizationService, this.projectManager, (ServiceDeskManager)serviceDeskManagerService);
			}
		}
	}
  
	@Override
	public String getPrefix() {
		// The attribute key that write reads; the create flag sits under the same prefix with an
		// _CREATE suffix.
		return "JIRA.ATTR_ORGANIZATIONS";
	}

	/**
	 * Assigns the user of a service desk customer's update to the organizations JIRA.ATTR_ORGANIZATIONS names, creating
	 * unknown ones with JIRA.ATTR_ORGANIZATIONS_CREATE; the assigner's errors go to the messages.
	 */
	@Override
	public boolean write(String userName, Map<String, List<String>> attributes, List<String> messages) {
		List<String> organizations = attributes.get("JIRA.ATTR_ORGANIZATIONS");
		// An absent key means nothing to write, so this returns false before any user or service
		// lookup. An empty list passes on and returns false from assign.
		if (organizations == null) {
			return false;
		}
		// Each tracker entry still goes to the log. Entries at ERROR level are also formatted with
		// their arguments by MessageFormatter.arrayFormat and appended to the caller's messages.
		AuthenticationTracker tracker = new LoggingAuthenticationTracker() {
			@Override
			public void add(Logger destinationLogger, Level level, String message, Object... args) {
				super.add(destinationLogger, level, message, args);
				if (level == Level.ERROR) {
					messages.add(MessageFormatter.arrayFormat(message, args).getMessage());
				}
			}
		};
		ApplicationUser user = ComponentAccessor.getComponentOfType(UserManager.class).getUserByName(userName);
		// Creation is enabled only when the JIRA.ATTR_ORGANIZATIONS_CREATE list contains the exact
		// string "true". ["TRUE"], or a missing key, which yields an empty list, disables it. get
		// may call create with this tracker, but create logs only at DEBUG, so those entries never
		// reach messages.
		return get(tracker).assign(user, organizations, attributes.getOrDefault("JIRA.ATTR_ORGANIZATIONS_CREATE", List.of()).contains("true"), tracker);
	}
}
