package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import jakarta.inject.Inject;

import java.util.Comparator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Selects the IdP with the lowest weight, for the selection method "Use IdP with lowest weight".
 */
@Component
public class DefaultIdpSelector {

    private final RunningConfiguration runningConfiguration;

    @Inject
    public DefaultIdpSelector(@Qualifier("pluginConfiguration") RunningConfiguration runningConfiguration) {
        this.runningConfiguration = runningConfiguration;
    }

    /**
     * @return the id of the IdP with the lowest weight, -1 (the login page) if there is none
     */
    public int getDefaultIdPId() {
        return runningConfiguration.getRunningIdPConfigurations().stream()
                .min(Comparator.comparing(CommonRunningIdpConfiguration::getWeight))
                .map(CommonRunningIdpConfiguration::getId)
                .orElse(-1);
    }
}
