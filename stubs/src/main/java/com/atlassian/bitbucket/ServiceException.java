// Stand-in for Atlassian Bitbucket's ServiceException: the unchecked base of Bitbucket's service errors.
package com.atlassian.bitbucket;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class ServiceException extends RuntimeException {

    public ServiceException(KeyedMessage message) {
        super(message.getLocalisedMessage());
    }
}
