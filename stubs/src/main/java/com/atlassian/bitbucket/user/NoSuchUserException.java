// Stand-in for Atlassian Bitbucket's NoSuchUserException.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.ServiceException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class NoSuchUserException extends ServiceException {

    public NoSuchUserException(KeyedMessage message) {
        super(message);
    }
}
