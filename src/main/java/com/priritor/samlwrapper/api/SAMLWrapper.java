package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.commons.cert.api.CertUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The service provider side of SAML 2.0: sends AuthnRequests and LogoutRequests, receives and checks Responses and
 * logout messages, hands a login to the {@link LoginHandler} and a logout to the {@link LogoutHandler}, writes and
 * reads metadata. Every step is recorded in the tracker of the attempt.
 */
public interface SAMLWrapper {

    /** SAML bindings for messages to the IdP; the names are stored. */
    enum Binding {
        POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
        REDIRECT("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

        private final String uri;

        Binding(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    /** The NameID format requested in an AuthnRequest (NONE: no NameIDPolicy format); the names are stored. */
    enum NameIdFormat {
        NONE(null),
        UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
        EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
        PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
        TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

        private final String uri;

        NameIdFormat(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    /** The ProtocolBinding an AuthnRequest asks the Response to come with (NONE: not given); the names are stored. */
    enum ProtocolBindingOfResponse {
        NONE, SAME_AS_REQUEST, POST, REDIRECT
    }

    void setResponseIDStore(ResponseIDStore responseIDStore);

    void configure(SAMLWrapperConfiguration configuration,
                   SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> trackerRepository)
        throws SAMLWrapperException;

    CertUtil getCertUtil();

    /** The SP metadata (EntityDescriptor XML) for the given IdP. */
    String createMetadata(String assertionConsumerServiceUrl, String spEntityId, int idpId) throws SAMLWrapperException;

    /**
     * Handles the SAML message (Response, LogoutRequest or LogoutResponse) the request carries.
     *
     * @return false if the request carries no SAML message
     */
    boolean handleSAMLMessage(HttpServletRequest request, HttpServletResponse response, LoginHandler loginHandler,
                              LogoutHandler logoutHandler, String clusterNodeId)
        throws SAMLWrapperException, LoginHandlerException, LogoutHandlerException, IOException, ServletException;

    /** Sends an AuthnRequest to the IdP with this entity id. */
    void initiateLogin(HttpServletRequest request, HttpServletResponse response, String idpEntityId, String originalUrl,
                       Map<String, String> passThroughParams, String assertionConsumerServiceUrl,
                       SAMLAuthenticationTracker tracker, String loginHintParamName, String loginHint)
        throws SAMLWrapperException, IOException;

    /** Sends an AuthnRequest that forces a new authentication to the IdP of the session. */
    void requestAdditionalAuthentication(HttpServletRequest request, HttpServletResponse response,
                                         String assertionConsumerServiceUrl, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException, IOException;

    /** Logs out of the session and sends a LogoutRequest to its IdP. */
    void initiateSingleLogout(HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler,
                              SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException;

    /** Logs out of the session given by its SAML session index, NameID and IdP. */
    void initiateSingleLogout(HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler,
                              SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpEntityId)
        throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException;

    /**
     * Reads the metadata of one IdP from a URL or from XML.
     *
     * @param signatureCertificatePem if given, the metadata must be signed with it
     */
    IdPMetadata readIdPMetadata(String urlOrXml, boolean ignoreCertificate, String signatureCertificatePem)
        throws MetadataException;

    /** Reads the metadata of all IdPs (an EntitiesDescriptor) from a URL or from XML. */
    Collection<IdPMetadata> readMultipleIdPMetadata(String urlOrXml, boolean ignoreCertificate,
                                                    String signatureCertificatePem, List<String> entityIdsToSkip)
        throws MetadataException;
}
