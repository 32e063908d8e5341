// Stand-in for Jira's JiraLicenseService: no licence is installed on the stand-in host.
package host.jira;

import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class HostJiraLicenseService implements JiraLicenseService {

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        return List.of();
    }
}
