// Stand-in host's Bitbucket user services (for Atlassian Bitbucket's UserService and UserAdminService): users, groups
// and memberships of the shared HostUserStore, with Bitbucket's errors for unknown or duplicate names.
package host.bitbucket;

import com.atlassian.bitbucket.IntegrityException;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedGroup;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.NoSuchGroupException;
import com.atlassian.bitbucket.user.NoSuchUserException;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.crowd.embedded.api.OperationType;
import host.common.HostUser;
import host.common.HostUserStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

@Component
public class HostBitbucketUsers implements UserService, UserAdminService {

    private static final Logger log = LoggerFactory.getLogger(HostBitbucketUsers.class);
    /** Bitbucket's default group of licensed users. */
    public static final String DEFAULT_GROUP = "stash-users";

    private final HostUserStore store;

    public HostBitbucketUsers(HostUserStore store) {
        this.store = store;
    }

    @Override
    public ApplicationUser getUserByName(String username) {
        HostUser user = store.findUser(username);
        return user == null ? null : new BitbucketUser(user, store);
    }

    @Override
    public boolean existsGroup(String groupName) {
        return store.findGroup(groupName) != null;
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return store.isMember(user.getName(), groupName);
    }

    @Override
    public void createUser(String username, String password, String displayName, String emailAddress, boolean addToDefaultGroup) {
        if (store.findUser(username) != null) {
            throw new IntegrityException(message("bitbucket.user.exists", "A user named " + username + " already exists"));
        }
        store.createUser(username, displayName, emailAddress, true);
        if (addToDefaultGroup) {
            store.createGroup(DEFAULT_GROUP);
            store.addMembership(username, DEFAULT_GROUP);
        }
    }

    @Override
    public DetailedGroup createGroup(String groupName) {
        if (existsGroup(groupName)) {
            throw new IntegrityException(message("bitbucket.group.exists", "A group named " + groupName + " already exists"));
        }
        String name = store.createGroup(groupName).getName();
        return () -> name;
    }

    @Override
    public DetailedUser getUserDetails(ApplicationUser user) {
        return new BitbucketUser(requireUser(user.getName()), store);
    }

    @Override
    public DetailedUser updateUser(String username, String displayName, String emailAddress) {
        HostUser user = requireUser(username);
        return new BitbucketUser(store.updateUser(username, displayName, emailAddress, user.isActive()), store);
    }

    @Override
    public Page<DetailedGroup> findGroupsWithUser(String username, String groupFilter, PageRequest pageRequest) {
        requireUser(username);
        String filter = groupFilter == null ? "" : groupFilter.toLowerCase(Locale.ROOT);
        List<DetailedGroup> groups = store.getGroupNames(username).stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).contains(filter))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .<DetailedGroup>map(name -> () -> name)
                .collect(Collectors.toList());
        int start = Math.min(pageRequest.getStart(), groups.size());
        int end = Math.min(start + pageRequest.getLimit(), groups.size());
        boolean last = end >= groups.size();
        List<DetailedGroup> values = groups.subList(start, end);
        PageRequest next = last ? null : new PageRequestImpl(end, pageRequest.getLimit());
        return new Page<>() {
            @Override
            public boolean getIsLastPage() {
                return last;
            }

            @Override
            public Iterable<DetailedGroup> getValues() {
                return values;
            }

            @Override
            public PageRequest getNextPageRequest() {
                return next;
            }
        };
    }

    @Override
    public void addUserToGroups(String username, Set<String> groupNames) {
        requireUser(username);
        for (String groupName : groupNames) {
            requireGroup(groupName);
        }
        groupNames.forEach(groupName -> store.addMembership(username, groupName));
    }

    @Override
    public void removeUserFromGroup(String groupName, String username) {
        requireUser(username);
        requireGroup(groupName);
        store.removeMembership(username, groupName);
    }

    /** The stand-in host keeps no failed-login count, so there is never a captcha to clear. */
    @Override
    public void clearCaptchaChallenge(String username) {
        log.debug("No captcha challenge pending for {}", username);
    }

    private HostUser requireUser(String username) {
        HostUser user = store.findUser(username);
        if (user == null) {
            throw new NoSuchUserException(message("bitbucket.user.nosuchuser", "No user named " + username));
        }
        return user;
    }

    private void requireGroup(String groupName) {
        if (!existsGroup(groupName)) {
            throw new NoSuchGroupException(message("bitbucket.group.nosuchgroup", "No group named " + groupName));
        }
    }

    static KeyedMessage message(String key, String text) {
        return new KeyedMessage(key, text, text);
    }

    /** A stored user as Bitbucket sees it; what may change follows the operations its directory allows. */
    private record BitbucketUser(HostUser user, HostUserStore store) implements DetailedUser {

        @Override
        public String getName() {
            return user.getName();
        }

        @Override
        public boolean isActive() {
            return user.isActive();
        }

        @Override
        public boolean isMutableDetails() {
            return store.getDirectory(user.getDirectoryId()).getAllowedOperations().contains(OperationType.UPDATE_USER);
        }

        @Override
        public boolean isMutableGroups() {
            return store.getDirectory(user.getDirectoryId()).getAllowedOperations().contains(OperationType.UPDATE_GROUP);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BitbucketUser && user.equals(((BitbucketUser) other).user);
        }

        @Override
        public int hashCode() {
            return user.hashCode();
        }

        @Override
        public String toString() {
            return user.getName();
        }
    }
}
