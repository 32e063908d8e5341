// Stand-in for Jira's ApplicationUser implementation: the Jira view of a user of the shared HostUserStore.
package host.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import host.common.HostUser;

class JiraApplicationUser implements ApplicationUser {

    private final HostUser user;

    JiraApplicationUser(HostUser user) {
        this.user = user;
    }

    /** The Jira view of the user, or null for none. */
    static ApplicationUser of(HostUser user) {
        return user == null ? null : new JiraApplicationUser(user);
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getUsername() {
        return user.getName();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    @Override
    public User getDirectoryUser() {
        return user;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JiraApplicationUser && user.equals(((JiraApplicationUser) other).user);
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
