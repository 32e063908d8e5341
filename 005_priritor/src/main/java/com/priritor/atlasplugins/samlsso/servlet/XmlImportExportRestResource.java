/*
 * Exports the plugin configuration as an XML file and accepts such a file back for validation;
 * both operations are limited to system administrators. get wraps the current configuration data
 * and plugin information in a SupportInfo and marshals it with JAXB. uploadConfiguration
 * unmarshals an uploaded SupportInfo through secureSource, requires both parts to be present, and
 * returns the configuration together with its validation messages. Successful responses carry a
 * no-cache header.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.UpdateConfigurationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both JAX-RS methods share this path and are told apart only by the HTTP verb.
 */
@Path("/xml")
public class XmlImportExportRestResource {
	
	private final UserManager userManager;
	private final PluginConfiguration pluginConfiguration;
	private final CacheControl cacheControl;
	private final ApplicationProperties applicationProperties;
	private final PluginLicenseManager licenseManager;
	private final PluginAccessor pluginAccessor;
	
	private final static Logger logger = LoggerFactory.getLogger(XmlImportExportRestResource.class);
	
	/**
	 * Builds a namespace-aware SAX source with external general entities, external parameter
	 * entities and external DTD loading turned off, so parsing reads only the uploaded bytes.
	 * Parser setup errors are rethrown as DataBindingException, which uploadConfiguration maps to
	 * status 400.
	 */
	private static Source secureSource(InputStream in) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			return new SAXSource(reader, new InputSource(in));
		} catch (ParserConfigurationException e) {
			throw new DataBindingException(e);
		} catch (SAXException e) {
			throw new DataBindingException(e);
		}
	}
	
	public XmlImportExportRestResource(UserManager userManager,
	        PluginConfiguration pluginConfiguration,
	        PluginLicenseManager licenseManager,
	        ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
		this.userManager = userManager;
		this.pluginConfiguration = pluginConfiguration;
		this.applicationProperties = applicationProperties;
		this.licenseManager = licenseManager;
		this.pluginAccessor = pluginAccessor;
		// Used by the export response; the upload method builds its own equivalent instance.
		this.cacheControl = new CacheControl();
		this.cacheControl.setNoCache(true);
	}
	
	/**
	 * Get a the current configuration as an XML file.
	 * 
	 * @param request
	 *            the request
	 * @return a response with header "Content-Disposition: attachment;
	 *         filename=samlSingleSignOn.xml" with the XML or status 401 if no
	 *         permission
	 */
	@GET
	@Produces(MediaType.APPLICATION_XML)
	public Response get(@Context HttpServletRequest request) {
	
		UserProfile userProfile = userManager.getRemoteUser(request);
	
		// Anonymous users and users who are not system admins get 401 with no body.
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		
		SupportInfo supportInfo = new SupportInfo();
		supportInfo.configurationData = pluginConfiguration.getConfigurationData();
		// Plugin information is exported alongside the configuration; on upload it only has to be
		// present.
		supportInfo.ssoPluginInfo = new SSOPluginInfo(this.applicationProperties, this.licenseManager, this.pluginAccessor);
		
		StringWriter writer = new StringWriter();
		JAXB.marshal(supportInfo, writer);
		
		String xml = writer.toString();
		
		// The header makes browsers save the XML as samlSingleSignOn.xml instead of displaying it.
		return Response.ok(xml).header("Content-Disposition", "attachment; filename=samlSingleSignOn.xml").cacheControl(cacheControl).build();
	
	}
	
	/**
	 * Upload a file containing a configuration and validate it.
	 * 
	 * @param filePart
	 * @param request
	 * @return status 400 if invalid or 401 if not authenticated or 200 with the
	 *         validation result and the uploaded configuration
	 */
	@PUT
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadConfiguration(
			@MultipartFormParam("config") FilePart filePart,
			@Context HttpServletRequest request) {
	
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
	
		UserProfile userProfile = userManager.getRemoteUser(request);
	
		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Status.UNAUTHORIZED).build();
		}
		
		SupportInfo supportInfo = null;
		try {
			// Read errors and binding errors both become 400 with the exception's message.
			supportInfo = JAXB.unmarshal(secureSource(filePart.getInputStream()), SupportInfo.class);
		} catch (IOException e) {
			logger.warn("Reading configuration from upload failed", e);
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity("Unmarshalling SupportInfo-object failed: "	+ e.getMessage()).build();
		} catch (DataBindingException e) {
			logger.warn("Reading configuration from upload failed", e);
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity("Unmarshalling SupportInfo-object failed: "	+ e.getMessage()).build();
		}
		
		// JAXB leaves elements missing from the file as null, so a well-formed file without both
		// parts is rejected here.
		if (supportInfo == null || supportInfo.configurationData == null || supportInfo.ssoPluginInfo == null) {
			return Response.status(Status.BAD_REQUEST).entity("Parsing data failed").build();
		}
		
		ConfigurationData config = supportInfo.configurationData;
		List<String> validationMessages = pluginConfiguration.validate(config);
	
		// An empty message list marks the upload as valid; otherwise the same configuration is
		// returned flagged invalid, with the messages.
		if (validationMessages.isEmpty()) {
			return Response.ok(new UpdateConfigurationResponse(true, validationMessages, config)).cacheControl(cacheControl).build();
		}
	
		return Response.ok(new UpdateConfigurationResponse(false, validationMessages, config)).cacheControl(cacheControl).build();
	
	}
}
