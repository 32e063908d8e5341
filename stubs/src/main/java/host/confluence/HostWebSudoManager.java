// Stand-in for Confluence's WebSudoManager: websudo is on, with the websudo session of HostWebSudo; its page is
// Confluence's authenticate.action (HostLoginServlet).
package host.confluence;

import com.atlassian.confluence.security.websudo.WebSudoManager;
import host.common.HostWebSudo;
import org.springframework.stereotype.Component;

@Component("confWebSudoManager")
public class HostWebSudoManager extends HostWebSudo implements WebSudoManager {

    public HostWebSudoManager() {
        super("confluence.websudo.timestamp", "/authenticate.action", "destination");
    }
}
