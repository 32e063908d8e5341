// Stand-in for Bitbucket's authentication of each request: while no user is logged in on the HTTP session, the
// HttpAuthenticationHandlers are asked who the request's user is, and that user is logged in; the request is then
// served with getRemoteUser() answering the session's user.
package host.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.security.Principal;

@Component
public class AuthenticationFilter implements Filter {

    private final HostBitbucketAuthentication authentication;
    private final ObjectProvider<HttpAuthenticationHandler> handlers;

    public AuthenticationFilter(HostBitbucketAuthentication authentication, ObjectProvider<HttpAuthenticationHandler> handlers) {
        this.authentication = authentication;
        this.handlers = handlers;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        if (loggedInUser(req) == null) {
            authenticate(req, resp);
            if (resp.isCommitted()) {
                return;
            }
        }
        Principal user = loggedInUser(req);
        chain.doFilter(user == null ? req : new HttpServletRequestWrapper(req) {
            @Override
            public String getRemoteUser() {
                return user.getName();
            }
        }, resp);
    }

    private void authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpAuthenticationContext context = new HttpAuthenticationContext() {
            @Override
            public HttpServletRequest getRequest() {
                return req;
            }

            @Override
            public HttpServletResponse getResponse() {
                return resp;
            }
        };
        for (HttpAuthenticationHandler handler : handlers.orderedStream().toList()) {
            try {
                ApplicationUser user = handler.authenticate(context);
                if (user != null) {
                    authentication.login(req, resp, user.getName());
                    return;
                }
            } catch (AuthenticationException e) {
                authentication.loginFailed(req, resp, null, e);
                return;
            }
        }
    }

    private static Principal loggedInUser(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        return session == null ? null : (Principal) session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
    }
}
