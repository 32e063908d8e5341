// Stand-in for Atlassian Bitbucket's ForbiddenException.
package com.atlassian.bitbucket;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class ForbiddenException extends ServiceException {

    public ForbiddenException(KeyedMessage message) {
        super(message);
    }
}
