// Stand-in for Bamboo's part in each request: while the request is served, RequestCacheThreadLocal holds it.
package host.bamboo;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.stereotype.Component;

import java.io.IOException;

@Component
public class RequestCacheFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        RequestCacheThreadLocal.update((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            RequestCacheThreadLocal.update(null);
        }
    }
}
