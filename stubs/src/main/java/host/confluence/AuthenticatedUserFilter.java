// Stand-in for Confluence's part in each request: while the request is served, AuthenticatedUserThreadLocal holds the
// user logged in on its HTTP session (by the Seraph stand-in), else no user.
package host.confluence;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.security.Principal;

@Component
public class AuthenticatedUserFilter implements Filter {

    private final UserAccessor userAccessor;

    public AuthenticatedUserFilter(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        Object principal = session == null ? null : session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        AuthenticatedUserThreadLocal.set(principal instanceof Principal ? userAccessor.getUserByName(((Principal) principal).getName()) : null);
        try {
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }
}
