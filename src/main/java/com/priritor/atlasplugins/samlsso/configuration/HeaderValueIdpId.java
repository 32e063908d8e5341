package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.NameAndValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Selects the IdP {@link #idpId} (-1: no SSO) when a request header matches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HeaderValueIdpId extends NameAndValue {

    public int idpId;

    public HeaderValueIdpId() {
    }

    public HeaderValueIdpId(String name, String value, int idpId) {
        super(name, value);
        this.idpId = idpId;
    }

    public HeaderValueIdpId(HeaderValueIdpId other) {
        this(other.name, other.value, other.idpId);
    }
}
