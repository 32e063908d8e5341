// Stand-in for Atlassian Bitbucket's LicenseLimitException.
package com.atlassian.bitbucket.license;

import com.atlassian.bitbucket.ServiceException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class LicenseLimitException extends ServiceException {

    public LicenseLimitException(KeyedMessage message) {
        super(message);
    }
}
