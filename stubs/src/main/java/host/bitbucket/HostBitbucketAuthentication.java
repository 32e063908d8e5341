// Stand-in host's Bitbucket login (for what Atlassian Bitbucket does after authenticating a request): keeps the user
// on the HTTP session and calls the HttpAuthenticationSuccessHandlers; a failed login leaves its
// HttpAuthenticationFailureContext in session attribute "failureContext".
package host.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class HostBitbucketAuthentication {

    public static final String FAILURE_CONTEXT = "failureContext";

    private final HostBitbucketUsers users;
    private final ObjectProvider<HttpAuthenticationSuccessHandler> successHandlers;

    public HostBitbucketAuthentication(HostBitbucketUsers users, ObjectProvider<HttpAuthenticationSuccessHandler> successHandlers) {
        this.users = users;
        this.successHandlers = successHandlers;
    }

    /**
     * Logs the named user in on the request's session, then asks each success handler in turn until one has
     * handled the response. Returns false (and records the failure) for an unknown or inactive user.
     */
    public boolean login(HttpServletRequest request, HttpServletResponse response, String username) {
        ApplicationUser user = users.getUserByName(username);
        if (user == null || !user.isActive()) {
            loginFailed(request, username, new AuthenticationException(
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

    public void loginFailed(HttpServletRequest request, String username, AuthenticationException exception) {
        request.getSession(true).setAttribute(FAILURE_CONTEXT, new HttpAuthenticationFailureContext() {
            @Override
            public AuthenticationException getAuthenticationException() {
                return exception;
            }

            @Override
            public String getUsername() {
                return username;
            }
        });
    }
}
