// Stand-in host's SAL web sudo manager (for Atlassian SAL's WebSudoManager): the stand-in host has web sudo switched
// off, as a host may, so every request may run and nothing needs enforcing.
package host.common;

import com.atlassian.sal.api.websudo.WebSudoManager;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.stereotype.Component;

@Component
public class HostSalWebSudoManager implements WebSudoManager {

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        return true;
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        // web sudo is off: no confirmation page to send
    }
}
