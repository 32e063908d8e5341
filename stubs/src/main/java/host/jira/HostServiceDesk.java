// Stand-in for Jira Service Management's OrganizationService and ServiceDeskManager, which the host's service trackers
// hand out: customer organizations, their members and the service desks they belong to, in memory. The project SD is
// service desk 1 (portal 1), and the administrator is a Service Management agent (group jira-servicedesk-users).
package host.jira;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Unit;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.pocketknife.api.commons.error.AnError;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.CreateOrganizationParameters;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersOrganizationUpdateParameters;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import host.common.HostUserStore;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Component
public class HostServiceDesk implements OrganizationService, ServiceDeskManager {

    public static final String AGENT_GROUP = "jira-servicedesk-users";
    private static final Map<String, Integer> SERVICE_DESKS = Map.of(HostProjectManager.SERVICE_DESK_PROJECT, 1);

    private record Organization(Integer getId, String getName, Set<String> members, Set<Integer> serviceDesks) implements CustomerOrganization {
    }

    private record Create(String getName) implements CreateOrganizationParameters {
    }

    private record Query(PagedRequest pagedRequest) implements OrganizationsQuery {
    }

    private record ServiceDeskUpdate(CustomerOrganization getOrganization, Integer getServiceDeskId) implements OrganizationServiceDeskUpdateParameters {
    }

    private record UsersUpdate(CustomerOrganization getOrganization, Set<ApplicationUser> getUsers) implements UsersOrganizationUpdateParameters {
    }

    private final List<Organization> organizations = new ArrayList<>();

    public HostServiceDesk(HostUserStore store) {
        if (store.findGroup(AGENT_GROUP) == null) {
            store.createGroup(AGENT_GROUP);
        }
        store.addMembership(HostUserStore.ADMIN_USER, AGENT_GROUP);
    }

    /** Names of the organizations the user is a member of. */
    public synchronized List<String> getOrganizationNames(String userName) {
        return organizations.stream().filter(organization -> organization.members().contains(userName.toLowerCase(Locale.ROOT)))
                .map(Organization::getName).collect(Collectors.toList());
    }

    @Override
    public synchronized Either<AnError, PagedResponse<CustomerOrganization>> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
        int start = Math.min(query.pagedRequest().getStart(), organizations.size());
        int end = Math.min(start + query.pagedRequest().getLimit(), organizations.size());
        List<CustomerOrganization> page = List.copyOf(organizations.subList(start, end));
        boolean nextPage = end < organizations.size();
        return Either.right(new PagedResponse<>() {
            @Override
            public boolean hasNextPage() {
                return nextPage;
            }

            @Override
            public Iterator<CustomerOrganization> iterator() {
                return page.iterator();
            }
        });
    }

    @Override
    public synchronized Either<AnError, CustomerOrganization> createOrganization(ApplicationUser user, CreateOrganizationParameters parameters) {
        if (organizations.stream().anyMatch(organization -> organization.getName().equals(parameters.getName()))) {
            return Either.left(error("An organization named " + parameters.getName() + " exists already"));
        }
        Organization organization = new Organization(organizations.size() + 1, parameters.getName(), new LinkedHashSet<>(), new LinkedHashSet<>());
        organizations.add(organization);
        return Either.right(organization);
    }

    @Override
    public synchronized Either<AnError, Unit> addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters) {
        Organization organization = find(parameters.getOrganization());
        if (organization == null || !SERVICE_DESKS.containsValue(parameters.getServiceDeskId())) {
            return Either.left(error("No organization " + parameters.getOrganization().getName() + " or service desk " + parameters.getServiceDeskId()));
        }
        organization.serviceDesks().add(parameters.getServiceDeskId());
        return Either.right(Unit.VALUE);
    }

    @Override
    public synchronized Either<AnError, Unit> addUsersToOrganization(ApplicationUser user, UsersOrganizationUpdateParameters parameters) {
        Organization organization = find(parameters.getOrganization());
        if (organization == null) {
            return Either.left(error("No organization " + parameters.getOrganization().getName()));
        }
        parameters.getUsers().forEach(member -> organization.members().add(member.getUsername().toLowerCase(Locale.ROOT)));
        return Either.right(Unit.VALUE);
    }

    @Override
    public Either<AnError, ServiceDesk> getServiceDeskForProject(Project project) {
        Integer id = SERVICE_DESKS.get(project.getKey());
        return id == null ? Either.left(error("Project " + project.getKey() + " is no service desk")) : Either.right(() -> id);
    }

    @Override
    public CreateOrganizationParameters.Builder newCreateBuilder() {
        return new CreateOrganizationParameters.Builder() {
            private String name;

            @Override
            public CreateOrganizationParameters.Builder name(String name) {
                this.name = name;
                return this;
            }

            @Override
            public CreateOrganizationParameters build() {
                return new Create(name);
            }
        };
    }

    @Override
    public OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
        return new OrganizationsQuery.Builder() {
            private PagedRequest pagedRequest;

            @Override
            public OrganizationsQuery.Builder pagedRequest(PagedRequest pagedRequest) {
                this.pagedRequest = pagedRequest;
                return this;
            }

            @Override
            public OrganizationsQuery build() {
                return new Query(pagedRequest);
            }
        };
    }

    @Override
    public OrganizationServiceDeskUpdateParameters.Builder newOrganizationServiceDeskUpdateParametersBuilder() {
        return new OrganizationServiceDeskUpdateParameters.Builder() {
            private CustomerOrganization organization;
            private Integer serviceDeskId;

            @Override
            public OrganizationServiceDeskUpdateParameters.Builder organization(CustomerOrganization organization) {
                this.organization = organization;
                return this;
            }

            @Override
            public OrganizationServiceDeskUpdateParameters.Builder serviceDeskId(Integer serviceDeskId) {
                this.serviceDeskId = serviceDeskId;
                return this;
            }

            @Override
            public OrganizationServiceDeskUpdateParameters build() {
                return new ServiceDeskUpdate(organization, serviceDeskId);
            }
        };
    }

    @Override
    public UsersOrganizationUpdateParameters.Builder newUsersOrganizationUpdateParametersBuilder() {
        return new UsersOrganizationUpdateParameters.Builder() {
            private CustomerOrganization organization;
            private Set<ApplicationUser> users;

            @Override
            public UsersOrganizationUpdateParameters.Builder organization(CustomerOrganization organization) {
                this.organization = organization;
                return this;
            }

            @Override
            public UsersOrganizationUpdateParameters.Builder users(Set<ApplicationUser> users) {
                this.users = users;
                return this;
            }

            @Override
            public UsersOrganizationUpdateParameters build() {
                return new UsersUpdate(organization, users);
            }
        };
    }

    private Organization find(CustomerOrganization organization) {
        return organizations.stream().filter(known -> known.getId().equals(organization.getId())).findFirst().orElse(null);
    }

    private static AnError error(String message) {
        return () -> () -> message;
    }
}
