// Stand-in for Jira's InternalWebSudoManager: websudo is on; a session is a websudo session for 10 minutes after a
// request was marked as one, as in Jira's default. Its page is Jira's WebSudoAuthenticate.jspa (HostLoginServlet).
package host.jira;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import host.common.HostWebSudo;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

@Component
public class HostInternalWebSudoManager implements InternalWebSudoManager, HostWebSudo {

    private static final String SESSION_ATTRIBUTE = "jira.websudo.request.time";
    private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasValidSession(HttpSession session) {
        Object markedAt = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return markedAt instanceof Long && System.currentTimeMillis() - (Long) markedAt < TIMEOUT_MILLIS;
    }

    @Override
    public void markWebSudoRequest(HttpServletRequest request) {
        request.getSession(true).setAttribute(SESSION_ATTRIBUTE, System.currentTimeMillis());
    }

    @Override
    public String getPagePath() {
        return "/secure/admin/WebSudoAuthenticate.jspa";
    }

    @Override
    public String getDestinationParameter() {
        return "webSudoDestination";
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        markWebSudoRequest(request);
    }
}
