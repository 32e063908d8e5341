package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.IdpConfigurationValidator;
import de.priritor.commons.validate.api.ValidationResult;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.SAMLWrapper;

import org.springframework.beans.factory.annotation.Autowired;

@FecruComponent
public class FecruIdpConfigurationValidator extends IdpConfigurationValidator
{
    @Autowired
    public FecruIdpConfigurationValidator(@ComponentImport CertUtil certUtil, DirectoryAdapter directoryAdapter)
    {
        super(certUtil, directoryAdapter);
    }

    @Override
    public ValidationResult validate(IdpConfiguration idpConfig, ConfigurationData configurationData)
    {
        ValidationResult validationResult = super.validate(idpConfig, configurationData);

        if (idpConfig.selectedLoginBinding == SAMLWrapper.Binding.POST) {
            validationResult.add("selectedLoginBinding", null, "POST binding is not working out-of-the-box with this Fisheye/Crucible instance. We recommend using REDIRECT binding with your Identity Provider. If you cannot use REDIRECT binding, please follow the steps described in " +
                                                                       "<a href=\"https://docs.vendor.example/go/ssso/fecru/post-binding\">this article</a> to make POST binding work.");
        }

        if (idpConfig.selectedLogoutBinding == IdpConfiguration.LogoutBinding.POST) {
            validationResult.add("selectedLogoutBinding", null, "POST binding is not working out-of-the-box with this Fisheye/Crucible instance. We recommend using REDIRECT binding with your Identity Provider. If you cannot use REDIRECT binding, please follow the steps described in " +
                                                                         "<a href=\"https://docs.vendor.example/go/ssso/fecru/post-binding\">this article</a> to make POST binding work.");
        }

        return validationResult;

    }
}
