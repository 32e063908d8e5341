// Stand-in for Bamboo's LoginInformationDao: how often each user of the shared HostUserStore has logged in.
package host.bamboo;

import com.atlassian.bamboo.user.LoginInformation;
import com.atlassian.bamboo.user.LoginInformationDao;
import host.common.HostUserStore;
import org.springframework.stereotype.Component;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class HostLoginInformationDao implements LoginInformationDao {

    private final HostUserStore store;
    private final Map<String, Long> authenticationCounts = new ConcurrentHashMap<>();

    public HostLoginInformationDao(HostUserStore store) {
        this.store = store;
    }

    /** The user's login information (count 0 before the first login), or null for an unknown user. */
    @Override
    public LoginInformation getLoginInformationByUserName(String username) {
        if (store.findUser(username) == null) {
            return null;
        }
        long count = authenticationCounts.getOrDefault(username.toLowerCase(Locale.ROOT), 0L);
        return () -> count;
    }

    void countAuthentication(String username) {
        authenticationCounts.merge(username.toLowerCase(Locale.ROOT), 1L, Long::sum);
    }
}
