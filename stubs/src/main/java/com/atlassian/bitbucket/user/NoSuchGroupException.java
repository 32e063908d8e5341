// Stand-in for Atlassian Bitbucket's NoSuchGroupException.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.ServiceException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class NoSuchGroupException extends ServiceException {

    public NoSuchGroupException(KeyedMessage message) {
        super(message);
    }
}
