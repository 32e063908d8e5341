/*
 * Registers, under the four component annotations shown, a LogoutRedirectRecommendedWarningService
 * whose warning check reports the warning as on in every case.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class ShowLogoutRedirectRecommendedWarningService implements LogoutRedirectRecommendedWarningService {

    @Override
    public boolean isWarning() {
        // Fixed answer with no inputs, so the warning is never suppressed here.
        return true;
    }
}
