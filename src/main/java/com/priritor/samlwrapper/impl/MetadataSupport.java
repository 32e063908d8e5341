package com.priritor.samlwrapper.impl;

import com.priritor.samlprocessor.XmlStringMetadataProvider;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration.TrueFalseNone;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Company;
import org.opensaml.saml2.metadata.ContactPerson;
import org.opensaml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml2.metadata.EmailAddress;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.GivenName;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.Organization;
import org.opensaml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml2.metadata.OrganizationName;
import org.opensaml.saml2.metadata.OrganizationURL;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SurName;
import org.opensaml.saml2.metadata.TelephoneNumber;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the SP's metadata and reads IdPs' metadata, on OpenSAML's metadata objects as the older SAMLProcessor did.
 */
final class MetadataSupport {

    private static final Logger logger = LoggerFactory.getLogger(MetadataSupport.class);

    private static final Map<String, String> PREFIXES = Map.of(SAMLConstants.SAML20MD_NS, "md",
            "urn:oasis:names:tc:SAML:metadata:ui", "mdui", SAMLConstants.SAML20_NS, "saml",
            "http://www.w3.org/2000/09/xmldsig#", "ds");

    private MetadataSupport() {
    }

    /** The SP's EntityDescriptor, with the settings of the IdP if one is given, else the general ones. */
    static String createMetadata(SAMLWrapperConfiguration configuration, SAMLWrapperIdpConfiguration idp,
                                 String assertionConsumerServiceUrl, String spEntityId) throws SAMLWrapperException {
        EntityDescriptor entityDescriptor = SamlMessages.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entityDescriptor.setEntityID(spEntityId);
        SPSSODescriptor spDescriptor = SamlMessages.build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        spDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        TrueFalseNone authnRequestsSigned = choose(idp == null ? null : idp.getAuthnRequestsSigned(),
                configuration.getAuthnRequestsSigned());
        if (authnRequestsSigned != TrueFalseNone.NONE) {
            spDescriptor.setAuthnRequestsSigned(authnRequestsSigned == TrueFalseNone.TRUE);
        }
        TrueFalseNone wantAssertionsSigned = choose(idp == null ? null : idp.getWantAssertionsSigned(),
                configuration.getWantAssertionsSigned());
        if (wantAssertionsSigned != TrueFalseNone.NONE) {
            spDescriptor.setWantAssertionsSigned(wantAssertionsSigned == TrueFalseNone.TRUE);
        }
        String certificate = configuration.getCertificatePEM();
        if (certificate != null && !certificate.trim().isEmpty()) {
            if (idp == null ? configuration.isIncludeSigningCertificateInMetadata() : idp.isIncludeSigningCertificateInMetadata()) {
                spDescriptor.getKeyDescriptors().add(keyDescriptor(UsageType.SIGNING, certificate));
            }
            if (idp == null ? configuration.isIncludeEncryptionCertificateInMetadata() : idp.isIncludeEncryptionCertificateInMetadata()) {
                spDescriptor.getKeyDescriptors().add(keyDescriptor(UsageType.ENCRYPTION, certificate));
            }
        }
        if (idp == null ? configuration.isIncludeLogoutUrlInMetadata() : idp.isIncludeLogoutUrlInMetadata()) {
            for (SAMLWrapper.Binding binding : SAMLWrapper.Binding.values()) {
                spDescriptor.getSingleLogoutServices().add(endpoint(SingleLogoutService.DEFAULT_ELEMENT_NAME, binding,
                        assertionConsumerServiceUrl));
            }
        }
        if (idp != null && idp.getNameIdFormatInRequest() != null && idp.getNameIdFormatInRequest().getUri() != null) {
            NameIDFormat nameIDFormat = SamlMessages.build(NameIDFormat.DEFAULT_ELEMENT_NAME);
            nameIDFormat.setFormat(idp.getNameIdFormatInRequest().getUri());
            spDescriptor.getNameIDFormats().add(nameIDFormat);
        }
        int index = 0;
        for (SAMLWrapper.Binding binding : SAMLWrapper.Binding.values()) {
            AssertionConsumerService acs = endpoint(AssertionConsumerService.DEFAULT_ELEMENT_NAME, binding,
                    assertionConsumerServiceUrl);
            acs.setIndex(index);
            acs.setIsDefault(index++ == 0);
            spDescriptor.getAssertionConsumerServices().add(acs);
        }
        entityDescriptor.getRoleDescriptors().add(spDescriptor);
        addOrganizationAndContacts(entityDescriptor, configuration.getMetadataInformation());
        return prettyPrint(SamlMessages.marshall(entityDescriptor));
    }

    private static TrueFalseNone choose(TrueFalseNone idpValue, TrueFalseNone generalValue) {
        return idpValue != null && idpValue != TrueFalseNone.NONE ? idpValue
                : generalValue == null ? TrueFalseNone.NONE : generalValue;
    }

    private static KeyDescriptor keyDescriptor(UsageType use, String certificatePEM) throws SAMLWrapperException {
        KeyDescriptor keyDescriptor = SamlMessages.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        keyDescriptor.setUse(use);
        KeyInfo keyInfo = SamlMessages.build(KeyInfo.DEFAULT_ELEMENT_NAME);
        X509Data x509Data = SamlMessages.build(X509Data.DEFAULT_ELEMENT_NAME);
        org.opensaml.xml.signature.X509Certificate certificate =
                SamlMessages.build(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
        try {
            certificate.setValue(SamlMessages.encodeBase64(SamlMessages.readCertificate(certificatePEM).getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new MetadataException("The SP certificate can't be read: " + e.getMessage(), e);
        }
        x509Data.getX509Certificates().add(certificate);
        keyInfo.getX509Datas().add(x509Data);
        keyDescriptor.setKeyInfo(keyInfo);
        return keyDescriptor;
    }

    private static <T extends Endpoint> T endpoint(javax.xml.namespace.QName name, SAMLWrapper.Binding binding,
                                                       String location) {
        T endpoint = SamlMessages.build(name);
        endpoint.setBinding(binding.getUri());
        endpoint.setLocation(location);
        return endpoint;
    }

    private static void addOrganizationAndContacts(EntityDescriptor entityDescriptor, MetadataInformation information) {
        if (information == null) {
            return;
        }
        com.priritor.samlwrapper.api.metadata.Organization organizationInfo = information.getOrganization();
        if (organizationInfo != null && !organizationInfo.getNames().isEmpty()) {
            Organization organization = SamlMessages.build(Organization.DEFAULT_ELEMENT_NAME);
            for (StringWithLang name : organizationInfo.getNames()) {
                OrganizationName element = SamlMessages.build(OrganizationName.DEFAULT_ELEMENT_NAME);
                element.setName(localized(name));
                organization.getOrganizationNames().add(element);
            }
            for (StringWithLang name : organizationInfo.getDisplayNames()) {
                OrganizationDisplayName element = SamlMessages.build(OrganizationDisplayName.DEFAULT_ELEMENT_NAME);
                element.setName(localized(name));
                organization.getDisplayNames().add(element);
            }
            for (StringWithLang url : organizationInfo.getUrls()) {
                OrganizationURL element = SamlMessages.build(OrganizationURL.DEFAULT_ELEMENT_NAME);
                element.setURL(localized(url));
                organization.getURLs().add(element);
            }
            entityDescriptor.setOrganization(organization);
        }
        for (Contact contact : information.getContacts()) {
            ContactPerson person = SamlMessages.build(ContactPerson.DEFAULT_ELEMENT_NAME);
            person.setType(contactType(contact.getType()));
            if (contact.getCompany() != null) {
                Company company = SamlMessages.build(Company.DEFAULT_ELEMENT_NAME);
                company.setName(contact.getCompany());
                person.setCompany(company);
            }
            if (contact.getFirstname() != null) {
                GivenName givenName = SamlMessages.build(GivenName.DEFAULT_ELEMENT_NAME);
                givenName.setName(contact.getFirstname());
                person.setGivenName(givenName);
            }
            if (contact.getLastname() != null) {
                SurName surName = SamlMessages.build(SurName.DEFAULT_ELEMENT_NAME);
                surName.setName(contact.getLastname());
                person.setSurName(surName);
            }
            for (String address : contact.getEmailAddresses()) {
                EmailAddress emailAddress = SamlMessages.build(EmailAddress.DEFAULT_ELEMENT_NAME);
                emailAddress.setAddress(address);
                person.getEmailAddresses().add(emailAddress);
            }
            for (String number : contact.getTelephoneNumbers()) {
                TelephoneNumber telephoneNumber = SamlMessages.build(TelephoneNumber.DEFAULT_ELEMENT_NAME);
                telephoneNumber.setNumber(number);
                person.getTelephoneNumbers().add(telephoneNumber);
            }
            entityDescriptor.getContactPersons().add(person);
        }
    }

    private static LocalizedString localized(StringWithLang value) {
        return new LocalizedString(value.getValue(), value.getLang() == null ? "en" : value.getLang());
    }

    private static ContactPersonTypeEnumeration contactType(Contact.Type type) {
        switch (type == null ? Contact.Type.other : type) {
            case technical:
                return ContactPersonTypeEnumeration.TECHNICAL;
            case administrative:
                return ContactPersonTypeEnumeration.ADMINISTRATIVE;
            case support:
                return ContactPersonTypeEnumeration.SUPPORT;
            case billing:
                return ContactPersonTypeEnumeration.BILLING;
            default:
                return ContactPersonTypeEnumeration.OTHER;
        }
    }

    private static String prettyPrint(Element element) throws MetadataException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new MetadataException("Error generating Metadata", e);
        }
    }

    /**
     * Reads the IdPs of an EntityDescriptor or EntitiesDescriptor, given as XML or by URL; if a certificate is given,
     * the metadata must carry a valid signature made with it.
     */
    static List<IdPMetadata> readIdPMetadata(String urlOrXml, boolean ignoreCertificate, String signatureCertificatePem,
                                             Collection<String> entityIdsToSkip) throws MetadataException {
        if (urlOrXml == null || urlOrXml.trim().isEmpty()) {
            throw new MetadataException("No metadata URL or XML given");
        }
        String xml = urlOrXml.trim().startsWith("<") ? urlOrXml.trim() : download(urlOrXml.trim(), ignoreCertificate);
        XMLObject metadata;
        try {
            metadata = new XmlStringMetadataProvider(xml).getMetadata();
        } catch (Exception e) {
            throw new MetadataException("Metadata can't be read: " + e.getMessage(), e);
        }
        if (signatureCertificatePem != null && !signatureCertificatePem.trim().isEmpty()) {
            checkSignature(metadata, signatureCertificatePem);
        }
        List<IdPMetadata> result = new ArrayList<>();
        for (EntityDescriptor entityDescriptor : entityDescriptors(metadata, new ArrayList<>())) {
            IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
            if (idpDescriptor == null || entityIdsToSkip.contains(entityDescriptor.getEntityID())) {
                continue;
            }
            try {
                result.add(toIdPMetadata(entityDescriptor, idpDescriptor));
            } catch (SAMLWrapperException e) {
                throw new MetadataException("Metadata of " + entityDescriptor.getEntityID() + " can't be read", e);
            }
        }
        return result;
    }

    private static void checkSignature(XMLObject metadata, String certificatePem) throws MetadataException {
        X509Certificate certificate;
        try {
            certificate = SamlMessages.readCertificate(certificatePem);
        } catch (GeneralSecurityException e) {
            throw new MetadataException("The metadata signature certificate can't be read: " + e.getMessage(), e);
        }
        if (!(metadata instanceof SignableXMLObject) || ((SignableXMLObject) metadata).getSignature() == null) {
            throw new MetadataException("The metadata is not signed");
        }
        if (!SamlMessages.verify(((SignableXMLObject) metadata).getSignature(), Collections.singletonList(certificate))) {
            throw new MetadataException("The signature of the metadata is not valid");
        }
    }

    private static List<EntityDescriptor> entityDescriptors(XMLObject metadata, List<EntityDescriptor> found) {
        if (metadata instanceof EntityDescriptor) {
            found.add((EntityDescriptor) metadata);
        } else if (metadata instanceof EntitiesDescriptor) {
            EntitiesDescriptor entities = (EntitiesDescriptor) metadata;
            entities.getEntityDescriptors().forEach(found::add);
            entities.getEntitiesDescriptors().forEach(inner -> entityDescriptors(inner, found));
        }
        return found;
    }

    private static IdPMetadata toIdPMetadata(EntityDescriptor entityDescriptor, IDPSSODescriptor idpDescriptor)
        throws SAMLWrapperException {
        Map<String, String> sso = new LinkedHashMap<>();
        idpDescriptor.getSingleSignOnServices().forEach(service -> sso.putIfAbsent(service.getBinding(), service.getLocation()));
        Map<String, SingleLogoutService> slo = new LinkedHashMap<>();
        idpDescriptor.getSingleLogoutServices().forEach(service -> slo.putIfAbsent(service.getBinding(), service));
        SingleLogoutService postSlo = slo.get(SAMLWrapper.Binding.POST.getUri());
        SingleLogoutService redirectSlo = slo.get(SAMLWrapper.Binding.REDIRECT.getUri());

        List<String> certificates = new ArrayList<>();
        for (KeyDescriptor keyDescriptor : idpDescriptor.getKeyDescriptors()) {
            if (keyDescriptor.getUse() != UsageType.ENCRYPTION && keyDescriptor.getKeyInfo() != null) {
                for (X509Data x509Data : keyDescriptor.getKeyInfo().getX509Datas()) {
                    for (org.opensaml.xml.signature.X509Certificate certificate : x509Data.getX509Certificates()) {
                        certificates.add("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'})
                                .encodeToString(Base64.getMimeDecoder().decode(certificate.getValue())) + "\n-----END CERTIFICATE-----\n");
                    }
                }
            }
        }
        Map<String, String> attributeMapping = new LinkedHashMap<>();
        for (Attribute attribute : idpDescriptor.getAttributes()) {
            attributeMapping.put(attribute.getName(),
                    attribute.getFriendlyName() == null ? attribute.getName() : attribute.getFriendlyName());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        addData(data, SamlMessages.marshall(entityDescriptor));
        return new IdPMetadata(entityDescriptor.getEntityID(), sso.get(SAMLWrapper.Binding.POST.getUri()),
                sso.get(SAMLWrapper.Binding.REDIRECT.getUri()), location(postSlo, false), location(postSlo, true),
                location(redirectSlo, false), location(redirectSlo, true), certificates, attributeMapping, data);
    }

    private static String location(SingleLogoutService service, boolean response) {
        if (service == null) {
            return null;
        }
        return response && service.getResponseLocation() != null ? service.getResponseLocation() : service.getLocation();
    }

    /**
     * Adds the element as in {@link IdPMetadata#getData()}: under its prefixed name an object with its attributes
     * ("@name") and, under "_value", its children or its text values; md:Extensions stands for its children directly.
     */
    @SuppressWarnings("unchecked")
    private static void addData(Map<String, Object> parent, Element element) {
        String prefix = PREFIXES.getOrDefault(element.getNamespaceURI(), element.getPrefix());
        String name = prefix == null ? element.getLocalName() : prefix + ":" + element.getLocalName();
        Map<String, Object> object = (Map<String, Object>) parent.computeIfAbsent(name, key -> new LinkedHashMap<>());
        List<Element> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        if ("md:Extensions".equals(name)) {
            children.forEach(child -> addData(object, child));
            return;
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!attribute.getNodeName().startsWith("xmlns")) {
                object.put("@" + attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        if (children.isEmpty()) {
            ((List<Object>) object.computeIfAbsent("_value", key -> new ArrayList<>())).add(element.getTextContent().trim());
        } else {
            Map<String, Object> value = (Map<String, Object>) object.computeIfAbsent("_value", key -> new LinkedHashMap<>());
            children.forEach(child -> addData(value, child));
        }
    }

    private static String download(String url, boolean ignoreCertificate) throws MetadataException {
        OkHttpClient.Builder client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
        try {
            if (ignoreCertificate) {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {trustAll}, new SecureRandom());
                client.sslSocketFactory(context.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            }
            try (Response response = client.build().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new MetadataException("Downloading metadata from " + url + " failed: HTTP " + response.code());
                }
                return response.body().string();
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            logger.debug("Downloading metadata from {} failed", url, e);
            throw new MetadataException("Downloading metadata from " + url + " failed: " + e.getMessage(), e);
        }
    }
}
