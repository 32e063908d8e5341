// Stand-in for Bamboo's BambooAuthenticationContext: the user logged in (by the Seraph stand-in) on the HTTP session
// of the request the current thread serves; Bamboo's own login page is /userlogin!doDefault.action.
package host.bamboo;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import host.common.HostProductLogin;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

import java.security.Principal;

@Component
public class HostBambooAuthenticationContext implements BambooAuthenticationContext, HostProductLogin {

    private final BambooUserManager userManager;

    public HostBambooAuthenticationContext(BambooUserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public String getLoginPath() {
        return "/userlogin!doDefault.action";
    }

    @Override
    public BambooUser getUser() {
        HttpServletRequest request = RequestCacheThreadLocal.getRequest();
        HttpSession session = request == null ? null : request.getSession(false);
        Object principal = session == null ? null : session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        return principal instanceof Principal ? userManager.getBambooUser(((Principal) principal).getName()) : null;
    }
}
