// Stand-in host's atlassian-user view (for Confluence's ConfluenceUser and Bamboo's BambooUser) of a user of the
// shared HostUserStore: reads the stored user, so changes made through any host service show.
package host.common;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Locale;

public class HostAtlassianUser implements ConfluenceUser, BambooUser {

    private final HostUser user;

    public HostAtlassianUser(HostUser user) {
        this.user = user;
    }

    /** The view of the stored user, or null for none. */
    public static HostAtlassianUser of(HostUser user) {
        return user == null ? null : new HostAtlassianUser(user);
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getFullName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmailAddress();
    }

    @Override
    public boolean isEnabled() {
        return user.isActive();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostAtlassianUser && getName().equalsIgnoreCase(((HostAtlassianUser) other).getName());
    }

    @Override
    public int hashCode() {
        return getName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
