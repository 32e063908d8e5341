/*
 * Supplies the Jira-specific URL pattern lists that the shared FrontendDTOFactory base class asks
 * for. The constructor only forwards its six injected dependencies to that base class. Each list
 * is built by joining patterns with commas and handing the string to Utils.splitString.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import de.priritor.commons.license.LicenseChecker;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTOFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraFrontendDTOFactory extends FrontendDTOFactory {

    @Autowired
    public JiraFrontendDTOFactory(LicenseChecker licenseChecker, ConfigurationDataValidator configurationDataValidator, PluginConfiguration pluginConfiguration, DirectoryAdapter directoryAdapter, ReadOnlyModeDetector readOnlyModeDetector, AuthenticatorDetector authenticatorDetector) {
        super(licenseChecker, configurationDataValidator, pluginConfiguration, directoryAdapter, readOnlyModeDetector, authenticatorDetector);
    }

    @Override
    protected List<String> getForceSsoURLs() {
        // Read as regular expressions, the tail \??.* allows an optional query string, so
        // /secure/Dashboard.jspa and /secure/Dashboard.jspa?selectPageId=1 both match. The lone
        // "/" entry covers only the context root.
        return Utils.splitString(   "/"
                                    + "," + "/default\\.jsp\\??.*"
                                    + "," + "/secure/Dashboard\\.jspa\\??.*"
                                    + "," + "/secure/MyJiraHome\\.jspa\\??.*"
                                    + "," + "/plugins/servlet/mobile.*");
    }

    @Override
    public List<String> getNonSsoUrls() {
        // The second pattern is open on both sides, so any path containing "applicationlinks"
        // anywhere matches, not only paths under the applinks servlet.
        return Utils.splitString("/plugins/servlet/applinks.*" + "," + ".*applicationlinks.*");
    }


}
