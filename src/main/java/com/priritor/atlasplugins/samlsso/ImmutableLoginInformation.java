package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.samlwrapper.api.LoginInformation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An unchangeable copy of a login result, as stored in the tracker as JSON: the IdP, the name id and the attributes
 * (for OIDC and OAuth 2 the claims).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImmutableLoginInformation implements LoginInformation {

    private final String idp;
    private final String nameId;
    private final Map<String, List<String>> attributes;

    @JsonCreator
    public ImmutableLoginInformation(@JsonProperty("idp") String idp,
                                     @JsonProperty("nameId") String nameId,
                                     @JsonProperty("attributes") Map<String, List<String>> attributes) {
        this.idp = idp;
        this.nameId = nameId;
        this.attributes = attributes == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    @Override
    public String getIdp() {
        return idp;
    }

    @Override
    public String getNameId() {
        return nameId;
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    @Override
    public List<String> getAttributeValues(String attributeName) {
        List<String> values = attributes.get(attributeName);
        return values == null ? Collections.emptyList() : values;
    }
}
