// Stand-in for Confluence's WebSudoManager: websudo is on; a session is a websudo session for 10 minutes after it
// was started, as in Confluence's default. Its page is Confluence's authenticate.action (HostLoginServlet).
package host.confluence;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import host.common.HostWebSudo;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

@Component("confWebSudoManager")
public class HostWebSudoManager implements WebSudoManager, HostWebSudo {

    private static final String SESSION_ATTRIBUTE = "confluence.websudo.timestamp";
    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasValidSession(HttpSession session) {
        Object startedAt = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return startedAt instanceof Long && System.currentTimeMillis() - (Long) startedAt < TIMEOUT_MILLIS;
    }

    @Override
    public String getPagePath() {
        return "/authenticate.action";
    }

    @Override
    public String getDestinationParameter() {
        return "destination";
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE, System.currentTimeMillis());
    }
}
