// Stand-in host's user store (behind Atlassian Crowd and the products' user services): the one in-memory store of
// directories, users, groups, memberships and user attributes that every host stand-in reads and writes.
package host.common;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Component
public class HostUserStore {

    public static final long INTERNAL_DIRECTORY_ID = 1L;
    public static final String ADMIN_USER = "admin";
    public static final String ADMIN_PASSWORD = "admin";
    /** Members of these groups are system administrators. */
    public static final Set<String> SYSTEM_ADMIN_GROUPS = Set.of("system-administrators", "jira-system-administrators");
    /** Members of these groups (or of SYSTEM_ADMIN_GROUPS) are administrators. */
    public static final Set<String> ADMIN_GROUPS = Set.of("administrators", "jira-administrators",
            "confluence-administrators", "bamboo-admin");

    private final Map<Long, HostDirectory> directories = new LinkedHashMap<>();
    private final Map<String, HostUser> users = new LinkedHashMap<>();
    private final Map<String, HostGroup> groups = new LinkedHashMap<>();
    /** lower-case group name -> lower-case user names */
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private long nextUserId = 1;

    public HostUserStore() {
        addDirectory("Internal directory", DirectoryType.INTERNAL, Map.of(),
                EnumSet.of(OperationType.CREATE_USER, OperationType.UPDATE_USER, OperationType.UPDATE_GROUP));
        createUser(ADMIN_USER, "Administrator", "admin@localhost", true).password = ADMIN_PASSWORD;
        for (String group : new TreeSet<>(SYSTEM_ADMIN_GROUPS)) {
            createGroup(group);
            addMembership(ADMIN_USER, group);
        }
        for (String group : new TreeSet<>(ADMIN_GROUPS)) {
            createGroup(group);
            addMembership(ADMIN_USER, group);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // directories

    /** Adds a directory with the next id; the store starts with the INTERNAL one (id 1). */
    public synchronized HostDirectory addDirectory(String name, DirectoryType type, Map<String, String> attributes,
            Set<OperationType> allowedOperations) {
        HostDirectory directory = new HostDirectory(directories.size() + 1L, name, type, attributes, allowedOperations);
        directories.put(directory.getId(), directory);
        return directory;
    }

    public synchronized List<Directory> getDirectories() {
        return new ArrayList<>(directories.values());
    }

    /** The directory, or null. */
    public synchronized HostDirectory getDirectory(long id) {
        return directories.get(id);
    }

    // users

    /** The user (names are case-insensitive), or null. */
    public synchronized HostUser findUser(String name) {
        return name == null ? null : users.get(key(name));
    }

    /** Creates a user in the internal directory; IllegalArgumentException if the name is taken. */
    public HostUser createUser(String name, String displayName, String email, boolean active) {
        return createUser(INTERNAL_DIRECTORY_ID, name, displayName, email, active);
    }

    public synchronized HostUser createUser(long directoryId, String name, String displayName, String email, boolean active) {
        if (users.containsKey(key(name))) {
            throw new IllegalArgumentException("User " + name + " already exists");
        }
        if (!directories.containsKey(directoryId)) {
            throw new IllegalArgumentException("No directory " + directoryId);
        }
        HostUser user = new HostUser(nextUserId++, directoryId, name, displayName, email, active);
        users.put(key(name), user);
        return user;
    }

    /** Sets display name, e-mail and active flag of an existing user; returns it, or null if there is none. */
    public synchronized HostUser updateUser(String name, String displayName, String email, boolean active) {
        HostUser user = findUser(name);
        if (user != null) {
            user.update(displayName, email, active);
        }
        return user;
    }

    public synchronized HostUser setActive(String name, boolean active) {
        HostUser user = findUser(name);
        return user == null ? null : updateUser(name, user.getDisplayName(), user.getEmailAddress(), active);
    }

    /** Renames the user, keeping its attributes and memberships. IllegalArgumentException if unknown or the new name is taken. */
    public synchronized HostUser renameUser(String name, String newName) {
        HostUser user = requireUser(name);
        if (!key(name).equals(key(newName)) && users.containsKey(key(newName))) {
            throw new IllegalArgumentException("User " + newName + " already exists");
        }
        HostUser renamed = new HostUser(user.getId(), user.getDirectoryId(), newName, user.getDisplayName(), user.getEmailAddress(), user.isActive());
        renamed.attributes.putAll(user.getAttributes());
        renamed.password = user.password;
        users.remove(key(name));
        users.put(key(newName), renamed);
        members.values().forEach(names -> {
            if (names.remove(key(name))) {
                names.add(key(newName));
            }
        });
        return renamed;
    }

    /** The active user whose password this is, as the product's own login checks it; null for a wrong name or password. */
    public synchronized HostUser authenticate(String name, String password) {
        HostUser user = findUser(name);
        return user != null && user.isActive() && user.password != null && user.password.equals(password) ? user : null;
    }

    /** Users of the directory whose e-mail or attribute (by the restriction's property name) equals the term; names if asked for String. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) {
        TermRestriction<?> term = (TermRestriction<?>) query.getSearchRestriction();
        String property = term.getProperty().getPropertyName();
        List<T> found = new ArrayList<>();
        int skipped = 0;
        for (HostUser user : users.values()) {
            String value = UserTermKeys.EMAIL.getPropertyName().equals(property) ? user.getEmailAddress() : user.getValue(property);
            if (user.getDirectoryId() != directoryId || value == null || !value.equalsIgnoreCase(String.valueOf(term.getValue()))) {
                continue;
            }
            if (skipped++ < query.getStartIndex()) {
                continue;
            }
            found.add((T) (query.getReturnType() == String.class ? user.getName() : user));
            if (query.getMaxResults() >= 0 && found.size() >= query.getMaxResults()) {
                break;
            }
        }
        return found;
    }

    /** Removes the user and its memberships; false if there was none. */
    public synchronized boolean removeUser(String name) {
        if (users.remove(key(name)) == null) {
            return false;
        }
        members.values().forEach(names -> names.remove(key(name)));
        return true;
    }

    public synchronized List<HostUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    /** Users whose e-mail address equals the given one, ignoring case. */
    public synchronized List<HostUser> findUsersByEmail(String email) {
        List<HostUser> found = new ArrayList<>();
        for (HostUser user : users.values()) {
            if (user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email)) {
                found.add(user);
            }
        }
        return found;
    }

    // attributes

    /** First value of a user attribute, or null (also for an unknown user). */
    public synchronized String getAttribute(String userName, String attribute) {
        HostUser user = findUser(userName);
        return user == null ? null : user.getValue(attribute);
    }

    /** Sets a single-valued attribute; a null value removes it. IllegalArgumentException for an unknown user. */
    public synchronized void setAttribute(String userName, String attribute, String value) {
        storeAttributes(userName, value == null ? Map.of(attribute, Set.of()) : Map.of(attribute, Set.of(value)));
    }

    /** Replaces the given attributes of the user (an empty set removes one), keeping the others. */
    public synchronized void storeAttributes(String userName, Map<String, Set<String>> attributes) {
        HostUser user = requireUser(userName);
        synchronized (user.attributes) {
            attributes.forEach((name, values) -> {
                if (values == null || values.isEmpty()) {
                    user.attributes.remove(name);
                } else {
                    user.attributes.put(name, new LinkedHashSet<>(values));
                }
            });
        }
    }

    // groups and memberships

    /** The group (names are case-insensitive), or null. */
    public synchronized HostGroup findGroup(String name) {
        return name == null ? null : groups.get(key(name));
    }

    /** Creates the group, or returns the existing one of that name. */
    public synchronized HostGroup createGroup(String name) {
        return groups.computeIfAbsent(key(name), k -> new HostGroup(name));
    }

    public synchronized boolean removeGroup(String name) {
        members.remove(key(name));
        return groups.remove(key(name)) != null;
    }

    public synchronized List<HostGroup> getGroups() {
        return new ArrayList<>(groups.values());
    }

    /** Adds the user to the group; false if already a member. IllegalArgumentException for an unknown user or group. */
    public synchronized boolean addMembership(String userName, String groupName) {
        requireUser(userName);
        if (findGroup(groupName) == null) {
            throw new IllegalArgumentException("No group " + groupName);
        }
        return members.computeIfAbsent(key(groupName), k -> new LinkedHashSet<>()).add(key(userName));
    }

    /** Removes the user from the group; false if not a member. */
    public synchronized boolean removeMembership(String userName, String groupName) {
        Set<String> names = members.get(key(groupName));
        return names != null && names.remove(key(userName));
    }

    public synchronized boolean isMember(String userName, String groupName) {
        Set<String> names = members.get(key(groupName));
        return names != null && userName != null && names.contains(key(userName));
    }

    /** Names of the groups the user is in. */
    public synchronized List<String> getGroupNames(String userName) {
        List<String> names = new ArrayList<>();
        members.forEach((group, users) -> {
            if (userName != null && users.contains(key(userName))) {
                names.add(groups.get(group).getName());
            }
        });
        return names;
    }

    /** The users in the group (empty if there is no such group). */
    public synchronized List<HostUser> getMembers(String groupName) {
        List<HostUser> found = new ArrayList<>();
        for (String name : members.getOrDefault(key(groupName), Set.of())) {
            found.add(users.get(name));
        }
        return found;
    }

    // privileges

    public synchronized boolean isSystemAdmin(String userName) {
        return isMemberOfAny(userName, SYSTEM_ADMIN_GROUPS);
    }

    public synchronized boolean isAdmin(String userName) {
        return isSystemAdmin(userName) || isMemberOfAny(userName, ADMIN_GROUPS);
    }

    private boolean isMemberOfAny(String userName, Collection<String> groupNames) {
        HostUser user = findUser(userName);
        return user != null && user.isActive() && groupNames.stream().anyMatch(group -> isMember(userName, group));
    }

    private HostUser requireUser(String userName) {
        HostUser user = findUser(userName);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userName);
        }
        return user;
    }
}
