// Stand-in host's web sudo as a product keeps it (Jira, Confluence): a web sudo session is one started less than 10
// minutes ago on the HTTP session, as in the products' default, and the product's page where a logged-in user enters
// the password again starts one.
package host.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public abstract class HostWebSudo {

    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private final String sessionAttribute;
    private final String pagePath;
    private final String destinationParameter;

    protected HostWebSudo(String sessionAttribute, String pagePath, String destinationParameter) {
        this.sessionAttribute = sessionAttribute;
        this.pagePath = pagePath;
        this.destinationParameter = destinationParameter;
    }

    /** The path of the product's web sudo page. */
    public String getPagePath() {
        return pagePath;
    }

    /** The parameter of that page that names where to go once web sudo has started. */
    public String getDestinationParameter() {
        return destinationParameter;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean hasValidSession(HttpSession session) {
        Object startedAt = session == null ? null : session.getAttribute(sessionAttribute);
        return startedAt instanceof Long && System.currentTimeMillis() - (Long) startedAt < TIMEOUT_MILLIS;
    }

    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(sessionAttribute, System.currentTimeMillis());
    }
}
