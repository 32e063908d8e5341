/*
 * Adapts a plugin IdpConfiguration to the SAMLWrapperIdpConfiguration interface of the SAML
 * library by returning the wrapped object's fields. The wrapper keeps a reference and copies
 * nothing, so later changes to that IdpConfiguration show through, and the list getters hand out
 * the wrapped lists themselves. Only the logout binding is translated: the plugin's LogoutBinding,
 * which can be DISABLE, is split into a flag from isEnableSingleLogout and a SAMLWrapper.Binding.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.List;

public class SAMLWrapperIdpConfigurationImpl implements SAMLWrapperIdpConfiguration {

    /**
     * Shared reference, not a copy; the adapter has no state of its own.
     */
    private final IdpConfiguration idpConfiguration;

    public SAMLWrapperIdpConfigurationImpl(IdpConfiguration idpConfiguration) {
        this.idpConfiguration = idpConfiguration;
    }

    public Integer getId() {
        return idpConfiguration.id;
    }

    public Integer getWeight() {
        return idpConfiguration.weight;
    }

    public String getName() {
        return idpConfiguration.name;
    }

    public String getDescription() {
        return idpConfiguration.description;
    }

    public String getPostBindingURL() {
        return idpConfiguration.postBindingURL;
    }

    public String getPostBindingLogoutURL() {
        return idpConfiguration.postBindingLogoutURL;
    }

    public String getRedirectBindingURL() {
        return idpConfiguration.redirectBindingURL;
    }

    public String getRedirectBindingLogoutURL() {
        return idpConfiguration.redirectBindingLogoutURL;
    }

    /**
     * Returns the IdP's certificate list itself, so edits to it change the wrapped configuration.
     */
    public List<String> getCertificatePEMs() {
        return idpConfiguration.certificates;
    }

    public String getEntityId() {
        return idpConfiguration.entityId;
    }

    public String getRelayStateParameterName() {
        return idpConfiguration.relayStateParameterName;
    }

    public boolean isSignRequests() {
        return idpConfiguration.signRequests;
    }

    /**
     * Single logout is on for POST and REDIRECT and off only for DISABLE.
     */
    public boolean isEnableSingleLogout() {
        return idpConfiguration.selectedLogoutBinding != IdpConfiguration.LogoutBinding.DISABLE;
    }

    public SAMLWrapper.Binding getSelectedLoginBinding() {
        return idpConfiguration.selectedLoginBinding;
    }

    /**
     * Turns the plugin's logout choice into a library binding: REDIRECT maps to REDIRECT and both
     * POST and DISABLE map to POST. Whether logout runs at all is decided by isEnableSingleLogout,
     * not by this value.
     */
    public SAMLWrapper.Binding getSelectedLogoutBinding() {
        // POST is also the result when no case below changes it.
        SAMLWrapper.Binding ret = SAMLWrapper.Binding.POST;
        switch (idpConfiguration.selectedLogoutBinding) {
            case DISABLE:
                ret = SAMLWrapper.Binding.POST;
                break;
            case POST:
                ret = SAMLWrapper.Binding.POST;
                break;
            case REDIRECT:
                ret = SAMLWrapper.Binding.REDIRECT;
                break;
        }
        return ret;
    }

    public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
        return idpConfiguration.nameIdFormatInRequest;
    }

    public boolean getIncludeProtocolBindingInRequest() {
        return idpConfiguration.includeProtocolBindingInRequest;
    }

    public boolean isAcceptUnsignedLogoutResponse() {
        return idpConfiguration.acceptUnsignedLogoutResponse;
    }

    public boolean isAcceptUnsignedLogoutRequest() {
        return idpConfiguration.acceptUnsignedLogoutRequest;
    }

    public boolean isAcceptLogoutRequestWithoutSessionIndex() {
        return idpConfiguration.acceptLogoutRequestWithoutSessionIndex;
    }

    public boolean isUseUrlFromRequest() {
        return idpConfiguration.useUrlFromRequest;
    }

    public boolean isSendLogoutResponseAfterLogoutRequest() {
        return idpConfiguration.sendLogoutResponseAfterLogoutRequest;
    }

    public AuthnContextComparisonType getAuthnContextComparisonType() {
        return idpConfiguration.authnContextComparisonType;
    }

    public List<String> getAuthnContextClassRefs() {
        return idpConfiguration.authnContextClassRefs;
    }

    public List<String> getAuthnContextDeclRefs() {
        return idpConfiguration.authnContextDeclRefs;
    }
}
