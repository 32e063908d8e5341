// Stand-in for Jira's DefaultXsrfInvocationChecker component (the check itself is the stand-in class's).
package host.jira;

import com.atlassian.jira.security.xsrf.DefaultXsrfInvocationChecker;
import org.springframework.stereotype.Component;

@Component
public class HostXsrfInvocationChecker extends DefaultXsrfInvocationChecker {
}
