// Stand-in for Jira's InternalWebSudoManager: websudo is on; startSession starts a websudo session (HostWebSudo), as
// does Jira's page WebSudoAuthenticate.jspa (HostLoginServlet); a marked request carries the mark as an attribute.
package host.jira;

import com.atlassian.jira.security.websudo.InternalWebSudoManager;
import host.common.HostWebSudo;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.stereotype.Component;

@Component
public class HostInternalWebSudoManager extends HostWebSudo implements InternalWebSudoManager {

    public HostInternalWebSudoManager() {
        super("jira.websudo.request.time", "/secure/admin/WebSudoAuthenticate.jspa", "webSudoDestination");
    }

    @Override
    public void markWebSudoRequest(HttpServletRequest request) {
        request.setAttribute("jira.websudo.request", Boolean.TRUE);
    }
}
