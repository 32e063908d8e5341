package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.priritor.samlwrapper.api.PluginProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("licenseChecker")
public class LicenseChecker {

    public static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    private final PluginLicenseManager pluginLicenseManager;
    private final boolean enforceLicense;
    private final String serverId;

    @Autowired
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport LicenseHandler licenseHandler,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        logger.debug("Constructing LicenseChecker");
        this.serverId = licenseHandler.getServerId();
        logger.debug("Server ID is ==> " + licenseHandler.getServerId() );
        this.pluginLicenseManager = pluginLicenseManager;
        String licenseProp = PluginProperties.get("licensingEnabled");
        if ( ( licenseProp != null) && licenseProp.equalsIgnoreCase("true")) {
            this.enforceLicense = true;
            logger.info("Atlassian licensing is enabled.");
        } else {
            this.enforceLicense = false;
            logger.info("Atlassian licensing is disabled.");
        }
    }

    public String getServerId() {
        return serverId;
    }

    public LicenseStatus checkLicense() {

        if (pluginLicenseManager.getLicense().isDefined()) {

            PluginLicense license = pluginLicenseManager.getLicense().get();

            if (license.getError().isDefined()) {

                LicenseError error = license.getError().get();

                if (error == LicenseError.VERSION_MISMATCH) {
                    logger.warn("================= License has a VERSION_MISMATCH =====================");
                    logger.warn("== It seems like this version has been built after your maintenance ==");
                    logger.warn("== expired, but in some cases, this is caused by an issue in the    ==");
                    logger.warn("== Atlassian license manager. The plugin will keep working, but     ==");
                    logger.warn("== you should check your license.                                   ==");
                    logger.warn("======================================================================");
                    return new LicenseStatus(true, "Atlassian license error: "
                          + license.getError().get().name(), false, true, true);
                } else {
                    return new LicenseStatus(false, "Atlassian license error: "
                        + license.getError().get().name(), false, false, true);
                }

            } else {

                if (license.isEvaluation()) {
                    return new LicenseStatus(true, "Atlassian evaluation license found", true, false, true);
                } else {
                    return new LicenseStatus(true, "Valid Atlassian license found", false, false, true);
                }

            }

        } else {

            if (enforceLicense) {
                return new LicenseStatus(false, "License error: no Atlassian license installed", false, false, true);

            } else {
                return new LicenseStatus(true, "License is not enforced", false, false, false);

            }

        }

    }


}
