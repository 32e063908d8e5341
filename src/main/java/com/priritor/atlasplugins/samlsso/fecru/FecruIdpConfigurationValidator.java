/*
 * Runs the shared SAML IdP validation, then adds Fisheye/Crucible-specific messages to the same
 * result. The parent's findings are kept and extended, not replaced. A POST login binding and a
 * POST logout binding each add their own message under their own field key, recommending REDIRECT
 * binding. @Primary makes Spring choose this bean wherever a SamlIdpConfigurationValidator is
 * injected and several candidates exist.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.validation.SamlIdpConfigurationValidator;
import de.priritor.commons.validate.api.ValidationResult;
import com.priritor.samlwrapper.api.SAMLWrapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;

@FecruComponent
@Primary
public class FecruIdpConfigurationValidator extends SamlIdpConfigurationValidator
{
    @Autowired
    public FecruIdpConfigurationValidator(SAMLWrapper samlWrapper)
    {
        super(samlWrapper);
    }

    @Override
    public ValidationResult validate(SamlIdpConfigurationData idpConfig, ConfigurationData configurationData)
    {
        ValidationResult validationResult = super.validate(idpConfig, configurationData);

        // Login and logout bindings use different enums (SAMLWrapper.Binding and
        // SamlIdpConfigurationData.LogoutBinding), so each is checked separately; a null binding
        // just fails the comparison.
        if (idpConfig.selectedLoginBinding == SAMLWrapper.Binding.POST) {
            validationResult.add("selectedLoginBinding", null, "POST binding is not working out-of-the-box with this Fisheye/Crucible instance. We recommend using REDIRECT binding with your Identity Provider. If you cannot use REDIRECT binding, please follow the steps described in " +
                                                                       "<a href=\"https://docs.vendor.example/go/ssso/fecru/post-binding\">this article</a> to make POST binding work.");
        }

        // Independent of the login check, so a configuration using POST for both gets two
        // messages.
        if (idpConfig.selectedLogoutBinding == SamlIdpConfigurationData.LogoutBinding.POST) {
            validationResult.add("selectedLogoutBinding", null, "POST binding is not working out-of-the-box with this Fisheye/Crucible instance. We recommend using REDIRECT binding with your Identity Provider. If you cannot use REDIRECT binding, please follow the steps described in " +
                                                                         "<a href=\"https://docs.vendor.example/go/ssso/fecru/post-binding\">this article</a> to make POST binding work.");
        }

        return validationResult;

    }
}
