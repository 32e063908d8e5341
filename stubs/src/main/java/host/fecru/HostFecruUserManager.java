// Stand-in host's FishEye user manager (for FishEye's UserManager, bean "fecruUserManager"): trusted logins for the
// users of the shared HostUserStore; the login lives in session attribute "feuser", also after a login on FishEye's
// own login page, /login. FishEye is a jakarta.servlet host.
package host.fecru;

import com.cenqua.fisheye.user.Auth;
import com.cenqua.fisheye.user.CustomAuth;
import com.cenqua.fisheye.user.UserLogin;
import com.cenqua.fisheye.user.UserManager;
import com.cenqua.fisheye.user.plugin.FishEyeAuthenticator;
import host.common.HostProductLogin;
import host.common.HostUser;
import host.common.HostUserStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

@Component("fecruUserManager")
public class HostFecruUserManager implements UserManager, HostProductLogin {

    private static final Logger log = LoggerFactory.getLogger(HostFecruUserManager.class);
    public static final String SESSION_USER = "feuser";

    private final HostUserStore store;
    /** FishEye's own authenticator (passwords of its built-in directory) behind its authentication provider. */
    private final Auth authenticationProvider = new CustomAuth(new FishEyeAuthenticator() {
    });

    public HostFecruUserManager(HostUserStore store) {
        this.store = store;
    }

    @Override
    public Auth getAuthenticationProvider() {
        return authenticationProvider;
    }

    /** A login for a user of the store, or null for an unknown user. */
    @Override
    public UserLogin createTrustedUserLogin(String username) {
        HostUser user = store.findUser(username);
        return user == null ? null : new UserLogin(user.getName());
    }

    /** The store is FishEye's only directory, so there is no user to create from elsewhere. */
    @Override
    public UserLogin createTrustedUserLogin(String username, boolean createIfMissing, boolean cacheResult) {
        return createTrustedUserLogin(username);
    }

    @Override
    public String getLoginPath() {
        return "/login";
    }

    @Override
    public void logIn(HttpServletRequest request, HttpServletResponse response, HostUser user) {
        request.getSession(true).setAttribute(SESSION_USER, createTrustedUserLogin(user.getName()));
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(SESSION_USER);
        }
        request.removeAttribute(SESSION_USER);
    }

    /** The stand-in host counts no failed logins, so there is nothing to reset. */
    @Override
    public void resetFailedLoginAttempts(String username) {
        log.debug("No failed login attempts recorded for {}", username);
    }
}
