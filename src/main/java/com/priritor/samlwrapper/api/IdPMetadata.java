package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * What the metadata of one IdP says: its entity id, endpoints, signing certificates and attribute names, and the
 * whole EntityDescriptor as nested maps for scripts ({@link #getData()}).
 */
public class IdPMetadata {

    private final String idpId;
    private final String postBindingURL;
    private final String redirectBindingURL;
    private final String postBindingLogoutURL;
    private final String postBindingLogoutResponseURL;
    private final String redirectBindingLogoutURL;
    private final String redirectBindingLogoutResponseURL;
    private final List<String> certificates;
    private final Map<String, String> attributeMapping;
    private final Map<String, Object> data;

    public IdPMetadata(String idpId, String postBindingURL, String redirectBindingURL, String postBindingLogoutURL,
                       String postBindingLogoutResponseURL, String redirectBindingLogoutURL,
                       String redirectBindingLogoutResponseURL, List<String> certificates,
                       Map<String, String> attributeMapping, Map<String, Object> data) {
        this.idpId = idpId;
        this.postBindingURL = postBindingURL;
        this.redirectBindingURL = redirectBindingURL;
        this.postBindingLogoutURL = postBindingLogoutURL;
        this.postBindingLogoutResponseURL = postBindingLogoutResponseURL;
        this.redirectBindingLogoutURL = redirectBindingLogoutURL;
        this.redirectBindingLogoutResponseURL = redirectBindingLogoutResponseURL;
        this.certificates = certificates;
        this.attributeMapping = attributeMapping;
        this.data = data;
    }

    /** the entity id of the IdP */
    public String getIdpId() {
        return idpId;
    }

    public String getPostBindingURL() {
        return postBindingURL;
    }

    public String getRedirectBindingURL() {
        return redirectBindingURL;
    }

    public String getPostBindingLogoutURL() {
        return postBindingLogoutURL;
    }

    public String getPostBindingLogoutResponseURL() {
        return postBindingLogoutResponseURL;
    }

    public String getRedirectBindingLogoutURL() {
        return redirectBindingLogoutURL;
    }

    public String getRedirectBindingLogoutResponseURL() {
        return redirectBindingLogoutResponseURL;
    }

    /** the signing certificates, base64 (PEM without its header lines) */
    public List<String> getCertificates() {
        return certificates;
    }

    /** attribute name to friendly name */
    public Map<String, String> getAttributeMapping() {
        return attributeMapping;
    }

    /**
     * The EntityDescriptor: each element is a map entry keyed by its prefixed name (e.g. "md:EntityDescriptor")
     * whose value is a map holding the element's children, or the list of its text values, under "_value".
     */
    public Map<String, Object> getData() {
        return data;
    }
}
