// Stand-in host's SAL web sudo manager (for Atlassian SAL's WebSudoManager): answers from the web sudo session the
// product keeps (HostWebSudo: Jira, Confluence) and sends a request without one to the product's web sudo page; a
// product that keeps no web sudo (Bitbucket, Bamboo, FishEye/Crucible) lets every request run.
package host.common;

import com.atlassian.sal.api.websudo.WebSudoManager;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@Component
public class HostSalWebSudoManager implements WebSudoManager {

    private final ObjectProvider<HostWebSudo> webSudo;

    public HostSalWebSudoManager(ObjectProvider<HostWebSudo> webSudo) {
        this.webSudo = webSudo;
    }

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        HostWebSudo productWebSudo = webSudo.getIfAvailable();
        return productWebSudo == null || productWebSudo.hasValidSession(request.getSession(false));
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        HostWebSudo productWebSudo = webSudo.getIfAvailable();
        if (productWebSudo == null) {
            return;
        }
        String page = request.getRequestURI().substring(request.getContextPath().length())
                + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try {
            response.sendRedirect(request.getContextPath() + productWebSudo.getPagePath() + "?" + productWebSudo.getDestinationParameter()
                    + "=" + URLEncoder.encode(page, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
