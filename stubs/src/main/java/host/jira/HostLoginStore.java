// Stand-in for Jira's LoginStore (LoginStoreImpl) and LoginService: counts each user's successful logins.
package host.jira;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.security.login.LoginStoreImpl;
import com.atlassian.jira.user.ApplicationUser;
import org.springframework.stereotype.Component;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostLoginStore extends LoginStoreImpl implements LoginService {

    private final Map<String, Long> loginCounts = new ConcurrentHashMap<>();

    @Override
    public LoginInfo recordLoginAttempt(ApplicationUser user, boolean authenticated) {
        String name = user.getUsername().toLowerCase(Locale.ROOT);
        if (authenticated) {
            loginCounts.merge(name, 1L, Long::sum);
        }
        return getLoginInfo(name);
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        Long loginCount = loginCounts.get(userName.toLowerCase(Locale.ROOT));
        return () -> loginCount;
    }
}
