/*
 * Default XsrfCheckAvoider, registered as a component for the four host products named by the
 * annotations and exported as an XsrfCheckAvoider service.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@FecruComponent
@ExportAsService(XsrfCheckAvoider.class)
public class NoOpXsrfCheckAvoider implements XsrfCheckAvoider {

    /**
     * Has no effect, so callers can invoke it unconditionally and the host's XSRF checks stay as
     * they are.
     */
    @Override
    public void avoidXsrfCheck() {
        // do nothing
    }
}
