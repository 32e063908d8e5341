// Stand-in host's user record (for Atlassian Crowd's users): one user of the shared HostUserStore, seen by every
// host service as a Crowd user; changed only through the store.
package host.common;

import com.atlassian.crowd.embedded.api.UserWithAttributes;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HostUser implements com.atlassian.crowd.model.user.User, UserWithAttributes {

    private final long id;
    private final long directoryId;
    private final String name;
    private volatile String displayName;
    private volatile String emailAddress;
    private volatile boolean active;
    final Map<String, Set<String>> attributes = new LinkedHashMap<>();
    /** The password of the product's own login, or null: users that SSO creates have none. */
    volatile String password;

    HostUser(long id, long directoryId, String name, String displayName, String emailAddress, boolean active) {
        this.id = id;
        this.directoryId = directoryId;
        this.name = name;
        update(displayName, emailAddress, active);
    }

    final void update(String displayName, String emailAddress, boolean active) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    /** Number of the user in the store (1, 2, ...), for hosts that key users by a number. */
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getValue(String key) {
        synchronized (attributes) {
            Set<String> values = attributes.get(key);
            return values == null || values.isEmpty() ? null : values.iterator().next();
        }
    }

    @Override
    public Set<String> getValues(String key) {
        synchronized (attributes) {
            return new LinkedHashSet<>(attributes.getOrDefault(key, Set.of()));
        }
    }

    @Override
    public Set<String> getKeys() {
        synchronized (attributes) {
            return new LinkedHashSet<>(attributes.keySet());
        }
    }

    /** A copy of the user's attributes. */
    public Map<String, Set<String>> getAttributes() {
        synchronized (attributes) {
            Map<String, Set<String>> copy = new LinkedHashMap<>();
            attributes.forEach((key, values) -> copy.put(key, new LinkedHashSet<>(values)));
            return copy;
        }
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.User other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostUser && name.equalsIgnoreCase(((HostUser) other).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
