// Stand-in host's Bitbucket remember-me service (for Atlassian Bitbucket's RememberMeService): adds the
// remember-me cookie to the response.
package host.bitbucket;

import com.atlassian.bitbucket.auth.RememberMeService;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.stereotype.Component;

import java.util.UUID;

@Component
public class HostBitbucketRememberMe implements RememberMeService {

    public static final String COOKIE_NAME = "_atl_bitbucket_remember_me";
    private static final int MAX_AGE_SECONDS = 30 * 24 * 60 * 60;

    @Override
    public void createCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(COOKIE_NAME, UUID.randomUUID().toString());
        cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        cookie.setHttpOnly(true);
        cookie.setMaxAge(MAX_AGE_SECONDS);
        response.addCookie(cookie);
    }
}
