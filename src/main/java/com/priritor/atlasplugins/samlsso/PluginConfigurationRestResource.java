package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.PluginConfiguration.ConfigTransfer;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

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

import org.opensaml.xml.security.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST interface to get and update the plugin configuration
 */
@Path("/")
public class PluginConfigurationRestResource {
	/**
	 * Slf4j logger
	 */
	private final static Logger logger = LoggerFactory
			.getLogger(PluginConfigurationRestResource.class);
	
	/**
	 * UserManager to check if the current user is a sysadmin
	 */
	private final UserManager userManager;
	/**
	 * TransactionTemplate to wrap PluginConfiguration updates in a transaction
	 */
	private final TransactionTemplate transactionTemplate;
	/**
	 * PluginConfig which is being retrieved and modified by the REST interface
	 */
	private final PluginConfiguration pluginConfiguration; 
	
	/**
	 * Creates a PluginConfigurationRestResource. The arguments are received from the dependency injection framework.
	 * 
	 * @param pluginConfiguration plugin configuration to view and modify
	 * @param userManager UserManager to check if the logged in user is a sysadmin
	 * @param transactionTemplate TransactionTemplate so changes can be wrapped in a transaction
	 */
	public PluginConfigurationRestResource(final PluginConfiguration pluginConfiguration, UserManager userManager, TransactionTemplate transactionTemplate)
	{
		logger.debug("Constructing PluginConfigurationRestResource");
		this.pluginConfiguration = pluginConfiguration;
		this.userManager = userManager;
		this.transactionTemplate = transactionTemplate;
	}
	
	/**
	 * Method for returning the configuration in a format the web configuration page can process. The request has to be made by an logged in sysadmin. 
	 * 
	 * @see com.priritor.atlasplugins.samlsso.PluginConfiguration
	 * 
	 * @param request {@link javax.servlet.http.HttpServletRequest HttpServletRequest} which is automatically populated by the framework
	 * @return In case the request is not made by a logged in sysadmin, a Response with code 401 Unauthorized is returned. Otherwise, 
	 * a JSON string is created from the {@link PluginConfiguration PluginConfiguration} and returned as response body with code 200.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getConfig(@Context HttpServletRequest request) {
		
		UserProfile userProfile = userManager.getRemoteUser(request);
		// Both endpoints require a system administrator; anonymous and non-admin callers both get
		// 401.
		if ((userProfile == null) || (!userManager.isSystemAdmin(userProfile.getUserKey()))) 
		{
			return Response.status(Status.UNAUTHORIZED).build();
		} 
    	
        // no-cache keeps browsers from showing a stale configuration after it was saved.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        
		//return the current configuration
		return Response.ok(transactionTemplate.execute(new TransactionCallback<ConfigTransfer>() {
			@Override
			public ConfigTransfer doInTransaction() {
				ConfigTransfer ret = new ConfigTransfer();
				// The configuration is copied inside a transaction so the response reflects one
				// consistent read.
				ret.transferFrom(pluginConfiguration);
				return ret;
			}
		})).cacheControl(cacheControl).build();
		
	}
	/**
	 * Updates the plugin's configuration, but only if a logged in user is a sysadmin
	 * 
	 * @param config new configuration
	 * @param request {@link javax.servlet.http.HttpServletRequest HttpServletRequest} which is automatically populated by the framework
	 * @return In case the request is not made by a logged in sysadmin, a Response with code 401 Unauthorized is returned. In case the idp certificate cannot
	 * be decoded and which makes the configuration unusable, a NOT_ACCEPTABLE response is generated. In any other case, a NO_CONTENT (204) response
	 * is generated.
	 */
	@PUT
	@Consumes({MediaType.APPLICATION_JSON})
	public Response updateConfig(final ConfigTransfer config, @Context HttpServletRequest request)
	{
		UserProfile userProfile = userManager.getRemoteUser(request);
		if ((userProfile == null) || (!userManager.isSystemAdmin(userProfile.getUserKey()))) 
		{
			return Response.status(Status.UNAUTHORIZED).build();
		} 
		//sanity check of certificate
		String idpcertificate  = config.base64encodedCertificate;
		// remove whitespaces around cert
		if(idpcertificate != null)
			idpcertificate = idpcertificate.trim();	
		// Only the trimmed copy is validated, while config still holds the text as sent when it is
		// stored. A missing or blank certificate skips validation entirely.
		if(idpcertificate != null && idpcertificate.length() > 0)
		{
			//try to decode the certificate
			try 
			{
				//decode the certificate
				Collection<X509Certificate> certs = X509Util.decodeCertificate(idpcertificate.getBytes());
				// A decode that yields no certificate is rejected with 406, the same as one that
				// throws.
				if(!certs.iterator().hasNext())
					//no certificate was decoded
					return Response.status(Status.NOT_ACCEPTABLE).build();
			} catch (CertificateException e) 
			{
				//unable to decode certificate
				logger.error("CERT", e);
				return Response.status(Status.NOT_ACCEPTABLE).build();
			}
		}
		//store the configuration
		transactionTemplate.execute(new TransactionCallback<ConfigTransfer>() {
				@Override
				public ConfigTransfer doInTransaction() {
					//transfer the new configuration to the plugin configuration
					config.transferTo(pluginConfiguration);
			    	//no extra content
					return null;
				}
				
			});
	    	
		//return without special data because everything worked well
		return Response.noContent().build();
		
	}
	
}
