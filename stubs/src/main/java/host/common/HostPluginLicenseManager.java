// Stand-in host's plugin licence manager (for Atlassian UPM's PluginLicenseManager): no licence is installed, as on a
// host where the plugin was never licensed. Only a test's own call to setLicense installs one.
package host.common;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.springframework.stereotype.Component;

@Component
public class HostPluginLicenseManager implements PluginLicenseManager {

    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense installed = license;
        return installed == null ? Option.none() : Option.some(installed);
    }

    @Override
    public String getPluginKey() {
        return HostPlugin.installed().getKey();
    }

    /** Installs a licence, or removes it with null. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
