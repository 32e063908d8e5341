// Stand-in host's user directory (for Atlassian Crowd's Directory): a directory of the shared HostUserStore.
package host.common;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HostDirectory implements Directory {

    private final Long id;
    private final String name;
    private final DirectoryType type;
    private final Map<String, String> attributes = new ConcurrentHashMap<>();
    private final Set<OperationType> allowedOperations;

    HostDirectory(long id, String name, DirectoryType type, Map<String, String> attributes, Set<OperationType> allowedOperations) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.attributes.putAll(attributes);
        this.allowedOperations = allowedOperations.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedOperations));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    /** The directory's live attributes ("autoAddGroups", "crowd.server.url", ...); changes show at once. */
    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public String getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    /** The store's directories are all active. */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + id + ")";
    }
}
