// Stand-in host's web sudo as a product keeps it (Jira, Confluence): the web sudo session on the HTTP session, and the
// product's page where a logged-in user enters the password again to start one.
package host.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public interface HostWebSudo {

    /** The path of the product's web sudo page. */
    String getPagePath();

    /** The parameter of that page that names where to go once web sudo has started. */
    String getDestinationParameter();

    boolean hasValidSession(HttpSession session);

    void startSession(HttpServletRequest request, HttpServletResponse response);
}
