package com.priritor.samlwrapper.api;

import java.util.List;

/**
 * The configuration of one IdP, as the {@link SAMLWrapper} reads it.
 */
public interface SAMLWrapperIdpConfiguration {

    /** Comparison of the RequestedAuthnContext; lower case as in SAML, the names are stored. */
    enum AuthnContextComparisonType {
        none, exact, minimum, maximum, better
    }

    Integer getId();

    String getName();

    /** the entity id of the IdP */
    String getEntityId();

    String getPostBindingURL();

    String getRedirectBindingURL();

    String getPostBindingLogoutURL();

    String getRedirectBindingLogoutURL();

    String getPostBindingLogoutResponseURL();

    String getRedirectBindingLogoutResponseURL();

    List<String> getCertificatePEMs();

    List<String> getAcceptedIssuers();

    String getRelayStateParameterName();

    boolean isIncludeUrlInRelayState();

    boolean isSignRequests();

    boolean isSignLogoutResponse();

    SAMLWrapper.Binding getSelectedLoginBinding();

    SAMLWrapper.Binding getSelectedLogoutBinding();

    boolean isSingleLoutoutEnabled();

    SAMLWrapper.NameIdFormat getNameIdFormatInRequest();

    SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse();

    boolean isAcceptUnsignedLogoutResponse();

    boolean isAcceptUnsignedLogoutRequest();

    boolean isAcceptLogoutRequestWithoutSessionIndex();

    boolean isSendLogoutResponseAfterLogoutRequest();

    boolean isUseUrlFromRequest();

    String getRequestUrlOverride();

    AuthnContextComparisonType getAuthnContextComparisonType();

    List<String> getAuthnContextClassRefs();

    List<String> getAuthnContextDeclRefs();

    boolean isCheckCertificateValidity();

    boolean isValidateAudience();

    boolean isValidateDestination();

    SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned();

    SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned();

    boolean isIncludeSigningCertificateInMetadata();

    boolean isIncludeEncryptionCertificateInMetadata();

    boolean isIncludeLogoutUrlInMetadata();

    boolean isForceAuthenticationForAdditionalAuthentication();
}
