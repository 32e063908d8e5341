package com.priritor.atlasplugins.samlsso.configuration;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Selects the IdP {@link #idpId} (-1: no SSO) for e-mail addresses whose domain matches the regular expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailDomainIdpId {

    public String emailDomain;
    public int idpId;

    public EmailDomainIdpId() {
    }

    public EmailDomainIdpId(String emailDomain, int idpId) {
        this.emailDomain = emailDomain;
        this.idpId = idpId;
    }

    public EmailDomainIdpId(EmailDomainIdpId other) {
        this(other.emailDomain, other.idpId);
    }
}
