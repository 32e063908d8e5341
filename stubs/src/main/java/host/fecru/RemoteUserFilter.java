// Stand-in for FishEye's part in each request: while the request is served, getRemoteUser() answers the user logged
// in on its HTTP session (the UserLogin in session attribute "feuser"), else null.
package host.fecru;

import com.cenqua.fisheye.user.UserLogin;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;
import org.springframework.stereotype.Component;

import java.io.IOException;

@Component
public class RemoteUserFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
            @Override
            public String getRemoteUser() {
                HttpSession session = getSession(false);
                Object user = session == null ? null : session.getAttribute(HostFecruUserManager.SESSION_USER);
                return user instanceof UserLogin ? ((UserLogin) user).getName() : null;
            }
        }, response);
    }
}
