// Stand-in for Atlassian Bitbucket's AuthenticationException.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.ServiceException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class AuthenticationException extends ServiceException {

    public AuthenticationException(KeyedMessage message) {
        super(message);
    }
}
