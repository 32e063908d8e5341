// Stand-in host's licence handler (for Atlassian SAL's LicenseHandler): the stand-in host's server id.
package host.common;

import com.atlassian.sal.api.license.LicenseHandler;
import org.springframework.stereotype.Component;

@Component
public class HostLicenseHandler implements LicenseHandler {

    private static final String SERVER_ID = "STND-1N00-H0ST-0001";

    @Override
    public String getServerId() {
        return SERVER_ID;
    }
}
