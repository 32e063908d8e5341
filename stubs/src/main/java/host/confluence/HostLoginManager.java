// Stand-in for Confluence's LoginManager: logs each successful login; Confluence's own login page is /login.action.
package host.confluence;

import com.atlassian.confluence.security.login.LoginManager;
import host.common.HostProductLogin;
import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HostLoginManager implements LoginManager, HostProductLogin {

    private static final Logger log = LoggerFactory.getLogger(HostLoginManager.class);

    @Override
    public String getLoginPath() {
        return "/login.action";
    }

    @Override
    public void onSuccessfulLoginAttempt(String userName, HttpServletRequest request) {
        log.info("User {} logged in from {}", userName, request.getRemoteAddr());
    }
}
