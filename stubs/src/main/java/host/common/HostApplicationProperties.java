// Stand-in host's application properties (for Atlassian SAL's ApplicationProperties): the host is served at
// http://localhost:<port> (system property "standin.port", else 2990) with the context path "".
package host.common;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import org.springframework.stereotype.Component;

@Component
public class HostApplicationProperties implements ApplicationProperties {

    private static final String CONTEXT_PATH = "";

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        if (urlMode == UrlMode.RELATIVE || urlMode == UrlMode.RELATIVE_CANONICAL) {
            return CONTEXT_PATH;
        }
        return "http://localhost:" + Integer.getInteger("standin.port", 2990) + CONTEXT_PATH;
    }

    @Override
    public String getDisplayName() {
        return "Stand-in host";
    }

    @Override
    public String getVersion() {
        return System.getProperty("standin.version", "1.0.0");
    }
}
