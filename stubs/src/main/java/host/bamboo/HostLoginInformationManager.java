// Stand-in for Bamboo's LoginInformationManager, the host component "loginInformationManager": Bamboo resets a user's
// failed login attempts on each successful login, the only one the stand-in host hears of, so it counts it here.
package host.bamboo;

import com.atlassian.bamboo.user.LoginInformationManager;
import org.springframework.stereotype.Component;

@Component("loginInformationManager")
public class HostLoginInformationManager extends LoginInformationManager {

    private final HostLoginInformationDao loginInformationDao;

    public HostLoginInformationManager(HostLoginInformationDao loginInformationDao) {
        super(loginInformationDao);
        this.loginInformationDao = loginInformationDao;
    }

    @Override
    public void resetFailedLoginAttemptsCount(String username) {
        loginInformationDao.countAuthentication(username);
    }
}
