/*
 * Exposes an admin-only REST endpoint pair under /xml that exports the plugin's configuration as
 * an XML download and imports such a file back. Export wraps the stored configuration (after
 * clearDefaults) and an SSOPluginInfo built from the request in a SupportInfo and marshals it with
 * JAXB. Import reads the upload twice: first only to find its configuration version, then in full
 * through SupportInfoLoader for that version. It then calls createNewCertificate and addDefaults
 * and returns the resulting FrontendDTO. Import returns that DTO and does not itself store the
 * configuration.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTO;
import com.priritor.atlasplugins.samlsso.configuration.FrontendDTOFactory;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.loader.ConfigurationDataLoader;
import com.priritor.atlasplugins.samlsso.configuration.loader.SupportInfoLoader;
import de.priritor.commons.validate.api.Validator;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/xml")
@Component
public class XmlImportExportRestResource {

    private final UserManager userManager;
    private final PluginConfiguration pluginConfiguration;
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    /**
     * Built here rather than injected, so it carries no collaborators from the constructor and is
     * shared by every upload request this instance handles.
     */
    private final SupportInfoLoader supportInfoLoader = new SupportInfoLoader();
    private final Validator<ConfigurationData, Void> configurationDataValidator;
    private final FrontendDTOFactory frontendDTOFactory;

    private static final Logger logger = LoggerFactory.getLogger(XmlImportExportRestResource.class);

    @Autowired
    public XmlImportExportRestResource(UserManager userManager, PluginConfiguration pluginConfiguration,
                                       Validator<ConfigurationData, Void> configurationDataValidator,
                                       @ComponentImport PluginLicenseManager licenseManager,
                                       @ComponentImport ApplicationProperties applicationProperties,
                                       @ComponentImport PluginAccessor pluginAccessor,
                                       ConfigurationDefaultSetter configurationDefaultSetter,
                                       FrontendDTOFactory frontendDTOFactory) {
        this.userManager = userManager;
        this.pluginConfiguration = pluginConfiguration;
        this.applicationProperties = applicationProperties;
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.configurationDataValidator = configurationDataValidator;
        this.frontendDTOFactory = frontendDTOFactory;
    }

    /**
     * Any caller who is not a logged-in system admin gets 401 with no body; otherwise the response
     * body is the marshalled XML, served as an attachment named samlSingleSignOn.xml.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public Response get(@Context HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        // A null profile means no logged-in user, so the null check must come before getUserKey to
        // avoid dereferencing null.
        if (userProfile != null && (userManager.isSystemAdmin(userProfile.getUserKey()))) {
            SupportInfo supportInfo = new SupportInfo();
            ConfigurationData configData = pluginConfiguration.getConfigurationData();
            // The exported configuration is whatever clearDefaults returns for the stored data, so
            // the file reflects that method's output rather than the raw stored object.
            supportInfo.configurationData = configurationDefaultSetter.clearDefaults(configData);
            supportInfo.ssoPluginInfo = new SSOPluginInfo(applicationProperties, licenseManager, pluginAccessor, request);

            // JAXB.marshal writes into an in-memory writer, so the whole XML document is built as
            // one string before the response is created.
            StringWriter writer = new StringWriter();
            JAXB.marshal(supportInfo, writer);
            String xml = writer.toString();
            return Response.ok(xml).header("Content-Disposition", "attachment; filename=samlSingleSignOn.xml").cacheControl(Utils.ccNoCache).build();
        }
        return Response.status(Status.UNAUTHORIZED).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * Expects a multipart form field named config holding a file previously produced by the GET
     * export, and answers with a FrontendDTO rather than XML.
     */
    @PUT
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @ReadOnlyAccessAllowed
    public Response uploadConfiguration(@MultipartFormParam("config") FilePart filePart,
                                        @Context HttpServletRequest request) {
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile != null && (userManager.isSystemAdmin(userProfile.getUserKey()))) {
            SupportInfo supportInfo;
            try {
                // This first unmarshal maps the upload only onto SupportInfoVersion, passing the
                // input through ConfigurationDataLoader.secureSource, so the version can be
                // checked before the version-specific load runs.
                SupportInfoLoader.SupportInfoVersion supportInfoVersion =
                        JAXB.unmarshal(ConfigurationDataLoader.secureSource(new InputSource(filePart.getInputStream())), SupportInfoLoader.SupportInfoVersion.class);

                if (supportInfoVersion == null) {
                    return Response.status(Status.BAD_REQUEST).entity("Support info version is not set").cacheControl(Utils.ccNoCache).build();
                }
                // Versions up to 6 are accepted and anything higher is refused: a file declaring
                // version 6 continues, while one declaring 7 gets 400 with the message naming 7
                // and the limit 6.
                if (supportInfoVersion.getConfigurationVersion() > 6) {
                    String errorMsg = "Invalid configuration version " + supportInfoVersion.getConfigurationVersion() + ", cannot load from a version higher than " + 6;
                    logger.error(errorMsg);
                    return Response.status(Status.BAD_REQUEST).entity(errorMsg).cacheControl(Utils.ccNoCache).build();
                }

                // getInputStream is called a second time here, and the full load is told which
                // configuration version to apply.
                supportInfo = supportInfoLoader.load(filePart.getInputStream(), supportInfoVersion.getConfigurationVersion());
                // Runs inside the try, so an IOException or DataBindingException raised here also
                // becomes a 400 with the unmarshalling message.
                pluginConfiguration.createNewCertificate(supportInfo.configurationData, false);
            } catch (IOException | DataBindingException e) {
                logger.warn("Reading configuration from upload failed", e);
                return Response.status(Status.BAD_REQUEST).entity("Unmarshalling SupportInfo-object failed: " + e.getMessage()).cacheControl(Utils.ccNoCache).build();
            }

            // A file that parses but lacks either section yields 400, since the steps below
            // dereference configurationData.
            if (supportInfo.configurationData == null || supportInfo.ssoPluginInfo == null) {
                return Response.status(Status.BAD_REQUEST).entity("Parsing data failed").cacheControl(Utils.ccNoCache).build();
            }
            ConfigurationData config = supportInfo.configurationData;
            // Called with false after the null check, on the freshly loaded data that was already
            // passed to createNewCertificate above.
            configurationDefaultSetter.addDefaults(config, false);
            FrontendDTO frontendDTO = frontendDTOFactory.create(config);
            return Response.ok(frontendDTO).cacheControl(Utils.ccNoCache).cacheControl(Utils.ccNoCache).build();
        }

        // Reached only when the caller is not a logged-in system admin; the upload is never read
        // in that case.
        return Response.status(Status.UNAUTHORIZED).cacheControl(Utils.ccNoCache).build();
    }
}
