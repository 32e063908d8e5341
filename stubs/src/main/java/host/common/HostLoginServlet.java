// Stand-in for the product's own pages around the plugin: its password login page and, where the product keeps web
// sudo (HostWebSudo), its web sudo page, on which the logged-in user enters the password again. Both check the
// password against the shared HostUserStore; the host serves them behind the plugin's filters.
package host.common;

import com.atlassian.sal.api.user.UserProfile;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@Component
public class HostLoginServlet extends HttpServlet {

    private static final String USERNAME = "os_username";
    private static final String PASSWORD = "os_password";
    private static final String DESTINATION = "os_destination";

    private final HostUserStore store;
    private final HostProductLogin productLogin;
    private final HostWebSudo webSudo;
    private final HostSalUserManager userManager;

    public HostLoginServlet(HostUserStore store, HostProductLogin productLogin, ObjectProvider<HostWebSudo> webSudo,
            HostSalUserManager userManager) {
        this.store = store;
        this.productLogin = productLogin;
        this.webSudo = webSudo.getIfAvailable();
        this.userManager = userManager;
    }

    /** The paths the host serves these pages at. */
    public List<String> getPaths() {
        return webSudo == null ? List.of(productLogin.getLoginPath()) : List.of(productLogin.getLoginPath(), webSudo.getPagePath());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean webSudoPage = isWebSudoPage(request);
        String username = webSudoPage ? currentUser(request) : request.getParameter(USERNAME);
        if (webSudoPage && username == null) {
            String page = request.getServletPath() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            response.sendRedirect(request.getContextPath() + productLogin.getLoginPath() + "?nosso&" + DESTINATION + "="
                    + URLEncoder.encode(page, StandardCharsets.UTF_8));
        } else {
            page(request, response, HttpServletResponse.SC_OK, null, username);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean webSudoPage = isWebSudoPage(request);
        String username = webSudoPage ? currentUser(request) : request.getParameter(USERNAME);
        HostUser user = store.authenticate(username, request.getParameter(PASSWORD));
        if (user == null) {
            page(request, response, HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password.", username);
            return;
        }
        if (webSudoPage) {
            webSudo.startSession(request, response);
        } else {
            productLogin.logIn(request, response, user);
        }
        String destination = request.getParameter(destinationParameter(request));
        if (!response.isCommitted()) {
            response.sendRedirect(request.getContextPath()
                    + (destination != null && destination.startsWith("/") && !destination.startsWith("//") ? destination : "/"));
        }
    }

    private boolean isWebSudoPage(HttpServletRequest request) {
        return webSudo != null && request.getServletPath().equals(webSudo.getPagePath());
    }

    private String destinationParameter(HttpServletRequest request) {
        return isWebSudoPage(request) ? webSudo.getDestinationParameter() : DESTINATION;
    }

    private String currentUser(HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser(request);
        return user == null ? null : user.getUsername();
    }

    /** The form: user name (fixed on the web sudo page), password and destination, posted to the page itself. */
    private void page(HttpServletRequest request, HttpServletResponse response, int status, String error, String username) throws IOException {
        boolean webSudoPage = isWebSudoPage(request);
        String action = request.getRequestURI() + (request.getParameter("nosso") != null ? "?nosso" : "");
        String destination = request.getParameter(destinationParameter(request));
        response.setStatus(status);
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + (webSudoPage ? "Confirm your password" : "Log in")
                + "</title></head><body>\n<h1>" + (webSudoPage ? "Confirm your password" : "Log in") + "</h1>\n"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>\n")
                + "<form method=\"post\" action=\"" + Encode.forHtmlAttribute(action) + "\">\n"
                + "<label>Username <input name=\"" + USERNAME + "\" value=\"" + Encode.forHtmlAttribute(username == null ? "" : username) + "\""
                + (webSudoPage ? " readonly" : "") + "></label>\n"
                + "<label>Password <input type=\"password\" name=\"" + PASSWORD + "\"></label>\n"
                + (destination == null ? "" : "<input type=\"hidden\" name=\"" + destinationParameter(request) + "\" value=\""
                        + Encode.forHtmlAttribute(destination) + "\">\n")
                + "<button type=\"submit\">" + (webSudoPage ? "Confirm" : "Log in") + "</button>\n</form>\n</body></html>\n");
    }
}
