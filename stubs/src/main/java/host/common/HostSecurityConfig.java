// Stand-in host's Seraph configuration (for Atlassian Seraph's SecurityConfig): made the SecurityConfigFactory's
// instance when the host starts; its authenticator logs in users of the shared HostUserStore.
package host.common;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.seraph.service.rememberme.RememberMeService;
import jakarta.servlet.http.Cookie;
import org.springframework.stereotype.Component;

import java.security.Principal;
import java.util.UUID;

@Component
public class HostSecurityConfig implements SecurityConfig {

    private final Authenticator authenticator;

    public HostSecurityConfig(HostUserStore store) {
        this.authenticator = new HostAuthenticator(store);
        SecurityConfigFactory.setSecurityConfig(this);
    }

    @Override
    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /** Adds Seraph's remember-me cookie (a random token) for the user. */
    @Override
    public RememberMeService getRememberMeService() {
        return (request, response, username) -> {
            Cookie cookie = new Cookie("seraph.rememberme.cookie", UUID.randomUUID().toString());
            cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
            cookie.setHttpOnly(true);
            cookie.setMaxAge(14 * 24 * 60 * 60);
            response.addCookie(cookie);
        };
    }

    static class HostAuthenticator extends DefaultAuthenticator {

        private final HostUserStore store;

        HostAuthenticator(HostUserStore store) {
            this.store = store;
        }

        @Override
        protected Principal getUser(String username) {
            return store.findUser(username);
        }
    }
}
