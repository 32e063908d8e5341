// Stand-in host's part of the product's own password login: where the product's login page is, and how the product
// logs a user in on the request's session once the password was checked.
package host.common;

import com.atlassian.seraph.auth.DefaultAuthenticator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public interface HostProductLogin {

    /** The path of the product's login page, e.g. /login.jsp. */
    String getLoginPath();

    /** Logs the user in on the request's session; by default as Seraph does, where the Seraph stand-in keeps the user. */
    default void logIn(HttpServletRequest request, HttpServletResponse response, HostUser user) throws IOException {
        request.getSession(true).setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, user);
    }
}
