// Stand-in host's group (for Atlassian Crowd's and atlassian-user's Group): a group of the shared HostUserStore.
package host.common;

import java.util.Locale;

public class HostGroup implements com.atlassian.crowd.embedded.api.Group, com.atlassian.user.Group {

    private final String name;

    HostGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(com.atlassian.crowd.embedded.api.Group other) {
        return name.compareToIgnoreCase(other.getName());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostGroup && name.equalsIgnoreCase(((HostGroup) other).name);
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
