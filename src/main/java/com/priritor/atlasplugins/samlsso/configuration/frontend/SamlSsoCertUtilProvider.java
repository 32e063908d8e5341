package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.samlwrapper.api.SAMLWrapper;
import de.priritor.commons.cert.api.CertUtil;
import de.priritor.reconfigure.rest.certificate.api.CertUtilProvider;
import jakarta.inject.Inject;
import org.springframework.stereotype.Component;

/**
 * Hands the SAML library's certificate tools to the configuration UI's certificate resource, with the same common
 * name as the certificate created on the first start.
 */
@Component
public class SamlSsoCertUtilProvider implements CertUtilProvider {

    private final SAMLWrapper samlWrapper;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SamlSsoCertUtilProvider(SAMLWrapper samlWrapper, @ComponentImport ApplicationProperties applicationProperties) {
        this.samlWrapper = samlWrapper;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public CertUtil getCertUtil() {
        return samlWrapper.getCertUtil();
    }

    @Override
    public String getCommonName() {
        return "SAML SingleSignOn certificate for " + applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }
}
