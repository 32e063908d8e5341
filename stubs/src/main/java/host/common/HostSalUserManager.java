// Stand-in host's SAL user manager (for Atlassian SAL's UserManager): the product's current user as its request filter
// gives it (getRemoteUser()), else the user logged in on the request's session (where the host's Seraph authenticator
// keeps it), and rights from group memberships in the shared HostUserStore.
package host.common;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

import java.security.Principal;

@Component
public class HostSalUserManager implements UserManager {

    private final HostUserStore store;

    public HostSalUserManager(HostUserStore store) {
        this.store = store;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        if (request.getRemoteUser() != null) {
            return getUserProfile(request.getRemoteUser());
        }
        HttpSession session = request.getSession(false);
        Object principal = session == null ? null : session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        return principal instanceof Principal ? getUserProfile(((Principal) principal).getName()) : null;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        HostUser user = store.findUser(username);
        if (user == null) {
            return null;
        }
        UserKey userKey = new UserKey(user.getName());
        return new UserProfile() {
            @Override
            public String getUsername() {
                return user.getName();
            }

            @Override
            public UserKey getUserKey() {
                return userKey;
            }
        };
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return userKey != null && store.isAdmin(userKey.getStringValue());
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && store.isSystemAdmin(userKey.getStringValue());
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return userKey != null && store.isMember(userKey.getStringValue(), group);
    }
}
