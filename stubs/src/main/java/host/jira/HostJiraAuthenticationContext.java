// Stand-in for Jira's JiraAuthenticationContext and its part in each request: while a request is served, the context
// knows it, and its logged-in user is the one the Seraph stand-in keeps on the request's HTTP session; Jira's own
// login page is /login.jsp.
package host.jira;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import host.common.HostProductLogin;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

import java.io.IOException;

@Component
public class HostJiraAuthenticationContext implements JiraAuthenticationContext, Filter, HostProductLogin {

    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    @Override
    public boolean isLoggedInUser() {
        HttpServletRequest request = currentRequest.get();
        HttpSession session = request == null ? null : request.getSession(false);
        return session != null && session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY) != null;
    }

    @Override
    public String getLoginPath() {
        return "/login.jsp";
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        currentRequest.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            currentRequest.remove();
        }
    }
}
