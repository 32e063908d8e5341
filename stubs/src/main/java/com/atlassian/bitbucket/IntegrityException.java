// Stand-in for Atlassian Bitbucket's IntegrityException.
package com.atlassian.bitbucket;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class IntegrityException extends ServiceException {

    public IntegrityException(KeyedMessage message) {
        super(message);
    }
}
