// Stand-in host's Bitbucket login (for what Atlassian Bitbucket does after authenticating a request): keeps the user
// on the HTTP session and calls the HttpAuthenticationSuccessHandlers; a failed login goes to the
// HttpAuthenticationFailureHandlers. Bitbucket's own login page, /login, logs its users in the same way.
package host.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import host.common.HostProductLogin;
import host.common.HostUser;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import java.io.IOException;

@Component
public class HostBitbucketAuthentication implements HostProductLogin {

    private final HostBitbucketUsers users;
    private final ObjectProvider<HttpAuthenticationSuccessHandler> successHandlers;
    private final ObjectProvider<HttpAuthenticationFailureHandler> failureHandlers;

    public HostBitbucketAuthentication(HostBitbucketUsers users, ObjectProvider<HttpAuthenticationSuccessHandler> successHandlers,
            ObjectProvider<HttpAuthenticationFailureHandler> failureHandlers) {
        this.users = users;
        this.successHandlers = successHandlers;
        this.failureHandlers = failureHandlers;
    }

    @Override
    public String getLoginPath() {
        return "/login";
    }

    @Override
    public void logIn(HttpServletRequest request, HttpServletResponse response, HostUser user) throws IOException {
        login(request, response, user.getName());
    }

    /**
     * Logs the named user in on the request's session, then asks each success handler in turn until one has
     * handled the response. Returns false (after the failure handlers) for an unknown or inactive user.
     */
    public boolean login(HttpServletRequest request, HttpServletResponse response, String username) throws IOException {
        ApplicationUser user = users.getUserByName(username);
        if (user == null || !user.isActive()) {
            loginFailed(request, response, username, new AuthenticationException(
                    HostBitbucketUsers.message("bitbucket.auth.failed", "User " + username + " cannot log in")));
            return false;
        }
        request.getSession(true).setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, user);
        HttpAuthenticationSuccessContext context = new HttpAuthenticationSuccessContext() {
            @Override
            public HttpServletRequest getRequest() {
                return request;
            }

            @Override
            public HttpServletResponse getResponse() {
                return response;
            }

            @Override
            public ApplicationUser getUser() {
                return user;
            }
        };
        for (HttpAuthenticationSuccessHandler handler : successHandlers.orderedStream().toList()) {
            if (handler.onAuthenticationSuccess(context)) {
                break;
            }
        }
        return true;
    }

    /** Asks each failure handler in turn until one has handled the response. */
    public void loginFailed(HttpServletRequest request, HttpServletResponse response, String username, AuthenticationException exception)
            throws IOException {
        HttpAuthenticationFailureContext context = new HttpAuthenticationFailureContext() {
            @Override
            public HttpServletRequest getRequest() {
                return request;
            }

            @Override
            public HttpServletResponse getResponse() {
                return response;
            }

            @Override
            public AuthenticationException getAuthenticationException() {
                return exception;
            }

            @Override
            public String getUsername() {
                return username;
            }
        };
        for (HttpAuthenticationFailureHandler handler : failureHandlers.orderedStream().toList()) {
            if (handler.onAuthenticationFailure(context)) {
                break;
            }
        }
    }
}
