/*
 * Exposes the plugin configuration as a REST resource under /xml for export and import as XML,
 * usable only by system administrators. GET marshals the configuration data together with plugin
 * and license details into one XML document offered as a file download, and PUT parses posted XML
 * into configuration data and applies it. Both methods repeat the same admin check and return 401
 * for anonymous and non-admin users alike.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXB;

@Path("/xml")
public class XmlImportExportRestResource {
    private final UserManager userManager;
    private final PluginConfiguration pluginConfiguration;
    /**
     * One shared no-cache policy, set up once in the constructor and attached to every export
     * response.
     */
    private final CacheControl cacheControl;
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;

    public XmlImportExportRestResource(UserManager userManager, PluginConfiguration pluginConfiguration,PluginLicenseManager licenseManager, ApplicationProperties applicationProperties, PluginAccessor pluginAccessor)
    {
        this.userManager = userManager;
        this.pluginConfiguration = pluginConfiguration;
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.cacheControl = new CacheControl();
        this.cacheControl.setNoCache(true);
    }

    @GET
    @Produces("application/xml")
    public Response get(@Context HttpServletRequest request)
    {
        UserProfile u = userManager.getRemoteUser(request);
        // Unlike the admin page, a failed check returns 401 instead of redirecting to login, so
        // REST callers see a plain status code.
        if (u == null || !userManager.isSystemAdmin(u.getUserKey()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        SupportInfo info = new SupportInfo();
        info.configurationData = pluginConfiguration.getConfigurationData();
        // The export bundles the stored configuration with plugin and license information built
        // from the application properties, license manager and plugin accessor.
        info.ssoPluginInfo = new SSOPluginInfo(applicationProperties, licenseManager, pluginAccessor);
        StringWriter sw = new StringWriter();
        
        // JAXB.marshal writes the whole object graph to the in-memory writer; a binding failure
        // surfaces as an unchecked DataBindingException.
        JAXB.marshal(info,sw);
        String xml = sw.toString();
        // The attachment disposition makes browsers save the XML as a file instead of showing it.
        return Response.ok(xml)
            .header("Content-Disposition", "attachment; filename=samlSingleSignOn.xml")
            .cacheControl(this.cacheControl)
            .build();
    }

    @PUT
    @Consumes("application/xml")
    public Response put(@Context HttpServletRequest request, String xmlString)
    {
        UserProfile u = userManager.getRemoteUser(request);
        if (u == null || !userManager.isSystemAdmin(u.getUserKey()))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The raw request body is handed to the configuration's own parser to become configuration
        // data.
        ConfigurationData configData = pluginConfiguration.load(xmlString);

        // A true result from update maps to 200, any false result to 400 with an empty body.
        if (pluginConfiguration.update(configData))
        {
            return Response.ok().build();
        }
        else
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
