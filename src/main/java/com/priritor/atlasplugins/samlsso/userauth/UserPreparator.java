/*
 * Contract for turning a SAML login into a prepared user. prepareUser yields the principal and
 * whether it was changed, while the two resolve methods extract only the user id or only the email
 * address. Each method takes the login information and a tracker, and reports failure as a
 * SamlAuthenticationException.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import java.security.Principal;

public interface UserPreparator {

	/**
	 * @param userid can be null! If null, it is resolved from the login information.
	 * @param sdCustomer Login of a ServiceDesk Customer
	 */
	public abstract PrincipalAndModified prepareUser(String userid, 
                                                     Principal user,
                                                    LoginInformation loginInformation,
                                                    boolean sdCustomer,
                                                    AuthenticationTracker tracker) throws SamlAuthenticationException;

	public abstract String resolveUserId (LoginInformation loginInformation,
			AuthenticationTracker tracker) throws SamlAuthenticationException;

	public abstract String resolveEmailAddress (LoginInformation loginInformation,
			AuthenticationTracker tracker) throws SamlAuthenticationException;

}
