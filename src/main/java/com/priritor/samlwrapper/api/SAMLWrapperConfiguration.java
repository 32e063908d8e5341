package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.List;

/**
 * The configuration of the service provider, as the {@link SAMLWrapper} reads it.
 */
public interface SAMLWrapperConfiguration {

    /** A setting that can be on, off or left to the other side; the names are stored. */
    enum TrueFalseNone {
        TRUE, FALSE, NONE
    }

    String getEntityId();

    String getPostBindingURL();

    String getRedirectBindingURL();

    List<? extends SAMLWrapperIdpConfiguration> getSamlIdPConfigurations();

    SAMLWrapperIdpConfiguration getFirstSamlIdPConfiguration();

    SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityId);

    MetadataInformation getMetadataInformation();

    String getCertificatePEM();

    String getPrivateKeyPEM();

    boolean isIncludeEncryptionCertificateInMetadata();

    boolean isIncludeSigningCertificateInMetadata();

    boolean isIncludeLogoutUrlInMetadata();

    boolean isEnforceResponseValidityDates();

    /** in seconds */
    int getClockSkew();

    boolean isEnforceResponseIDUniqueness();

    boolean isValidateSamlMessageXml();

    TrueFalseNone getWantAssertionsSigned();

    TrueFalseNone getAuthnRequestsSigned();

    boolean isAcceptHolderOfKeyLikeBearer();

    boolean isAttachSamlAssertionToSession();
}
