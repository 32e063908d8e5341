package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

@ConfluenceComponent
@BitbucketComponent
public class ShowLogoutRedirectRecommendedWarningService implements LogoutRedirectRecommendedWarningService {

    @Override
    public boolean isWarning() {
        return true;
    }
}
