/*
 * Contract for the application-wide SAML SSO service, covering URL building, login and logout
 * redirect decisions, SAML processing and metadata, preparing a user from a SAML response, and
 * configuration reloads with cluster propagation.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import javax.servlet.http.HttpServletRequest;

/**
 * Application-wide SamlSsoService.
 *
 */
public interface SamlSsoService {

	public String getLoginPageUrl();

    public String getRedirectUrlForLogin(HttpServletRequest httpServletRequest);
    
    public String getRedirectUrlForLogout(HttpServletRequest httpServletRequest);
    
	public boolean prepareUser(SAMLResponseContent samlResponse, boolean sessionOnly)
			throws UserPreparationException;
	
    public boolean isLoggedInUser();
    
    public SAMLProcessor getSamlProcessor();
	
	/**
	 * In the base implementation, returns null before a processor has been built successfully.
	 */
	public String generateSamlMetadata()	throws SAMLProcessorException;
	
	public String getConsumerUrl();
	
	public boolean isInitialized();

	public String getAbsoluteBaseUrl();

	public String getRelativeBaseUrl();

	public String getAbsoluteLoginPageUrl();

	public String getSSOUrl();

	/**
	 * In the base implementation, null means the request is not redirected.
	 */
	public String getRedirectURLForRequest(HttpServletRequest request);
	
	public AuthenticatorHook getAuthenticatorHook();
	
	public void configurationUpdated();
	
	public void receiveClusterNotification(String message);
	
	public boolean checkForSamlSsoAuthenticator();

	public boolean isJira7();

	public boolean isJiraServiceDesk();
	
}
