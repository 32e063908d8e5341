/*
 * An authentication failure saying the user must sign in through SAML SSO, with the same English
 * text used for both message arguments.
 */
package com.priritor.atlasplugins.samlsso.bitbucket.userauth;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class OnlySAMLAuthenticationAllowedException extends AuthenticationException {

    public OnlySAMLAuthenticationAllowedException() {
        super(new KeyedMessage("must use samlsso", "This user must use SAML SSO", "This user must use SAML SSO"));
    }
}
