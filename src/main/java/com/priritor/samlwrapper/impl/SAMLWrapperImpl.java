package com.priritor.samlwrapper.impl;

import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration.TrueFalseNone;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SingleLogoutStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation.Direction;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.impl.CertUtilImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The service provider side of SAML 2.0 on OpenSAML 2, the successor of the older com.priritor.samlprocessor: one
 * bean, configured by the plugin, that sends AuthnRequests and LogoutRequests, checks what the IdP sends back, hands
 * logins and logouts to the plugin's handlers and records each step on the tracker.
 */
@Component
public class SAMLWrapperImpl implements SAMLWrapper {

    private static final Logger logger = LoggerFactory.getLogger(SAMLWrapperImpl.class);

    /** The pseudo-attribute that carries the NameID to the attribute transformations. */
    static final String ATTR_NAMEID = "ATTR_NAMEID";
    static final String SESSION_IDP = "identityProvider";
    static final String SESSION_TRACKER = "tracker";
    static final String SESSION_NAMEID = "samlNameId";
    static final String SESSION_SESSIONINDEX = "samlSessionIndex";
    static final String SESSION_ASSERTION = "samlAssertion";

    private static final String DEFAULT_RELAY_STATE = "RelayState";
    private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    private static final String HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";

    static {
        logger.debug("Bootstrapping OpenSAML");
        try {
            DefaultBootstrap.bootstrap();
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Bootstrapping OpenSAML failed", e);
        }
    }

    private final CertUtil certUtil = new CertUtilImpl();
    private volatile SAMLWrapperConfiguration configuration;
    private volatile SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> trackerRepository;
    private volatile ResponseIDStore responseIDStore = inMemoryResponseIDStore();

    /** Until the plugin hands in its store: the older in-memory one of com.priritor.samlprocessor. */
    private static ResponseIDStore inMemoryResponseIDStore() {
        com.priritor.samlprocessor.ResponseIDStore store = new com.priritor.samlprocessor.ResponseIDStore();
        return new ResponseIDStore() {
            @Override
            public synchronized boolean contains(String responseId) {
                return store.contains(responseId);
            }

            @Override
            public synchronized void add(String responseId) {
                store.add(responseId);
            }
        };
    }

    @Override
    public void setResponseIDStore(ResponseIDStore responseIDStore) {
        this.responseIDStore = responseIDStore;
    }

    @Override
    public void configure(SAMLWrapperConfiguration configuration,
                          SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> trackerRepository)
        throws SAMLWrapperException {
        if (configuration == null || trackerRepository == null) {
            throw new SAMLWrapperException("Configuration and tracker repository are required");
        }
        this.configuration = configuration;
        this.trackerRepository = trackerRepository;
        logger.debug("Configured for SP {}", configuration.getEntityId());
    }

    @Override
    public CertUtil getCertUtil() {
        return certUtil;
    }

    @Override
    public String createMetadata(String assertionConsumerServiceUrl, String spEntityId, int idpId)
        throws SAMLWrapperException {
        SAMLWrapperConfiguration cfg = configuration();
        SAMLWrapperIdpConfiguration idp = cfg.getSamlIdPConfigurations().stream()
                .filter(candidate -> candidate.getId() != null && candidate.getId() == idpId).findFirst().orElse(null);
        return MetadataSupport.createMetadata(cfg, idp, assertionConsumerServiceUrl, spEntityId);
    }

    @Override
    public IdPMetadata readIdPMetadata(String urlOrXml, boolean ignoreCertificate, String signatureCertificatePem)
        throws MetadataException {
        List<IdPMetadata> idps = MetadataSupport.readIdPMetadata(urlOrXml, ignoreCertificate, signatureCertificatePem,
                Collections.emptyList());
        if (idps.isEmpty()) {
            throw new MetadataException("The metadata describes no SAML 2.0 IdP");
        }
        return idps.get(0);
    }

    @Override
    public Collection<IdPMetadata> readMultipleIdPMetadata(String urlOrXml, boolean ignoreCertificate,
                                                           String signatureCertificatePem, List<String> entityIdsToSkip)
        throws MetadataException {
        return MetadataSupport.readIdPMetadata(urlOrXml, ignoreCertificate, signatureCertificatePem,
                entityIdsToSkip == null ? Collections.emptyList() : entityIdsToSkip);
    }

    // ---- sending AuthnRequests

    @Override
    public void initiateLogin(HttpServletRequest request, HttpServletResponse response, String idpEntityId,
                              String originalUrl, Map<String, String> passThroughParams,
                              String assertionConsumerServiceUrl, SAMLAuthenticationTracker tracker,
                              String loginHintParamName, String loginHint) throws SAMLWrapperException, IOException {
        SAMLWrapperConfiguration cfg = configuration();
        SAMLWrapperIdpConfiguration idp = idpByEntityId(cfg, idpEntityId, tracker);
        Map<String, String> parameters = new LinkedHashMap<>(passThroughParams == null ? Map.of() : passThroughParams);
        if (loginHintParamName != null && loginHint != null && !loginHint.isEmpty()) {
            parameters.put(loginHintParamName, loginHint);
        }
        sendAuthnRequest(response, cfg, idp, originalUrl, parameters, assertionConsumerServiceUrl, tracker, false);
    }

    @Override
    public void requestAdditionalAuthentication(HttpServletRequest request, HttpServletResponse response,
                                                String assertionConsumerServiceUrl, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException, IOException {
        SAMLWrapperConfiguration cfg = configuration();
        HttpSession session = request.getSession(false);
        String idpEntityId = session == null ? null : (String) session.getAttribute(SESSION_IDP);
        if (idpEntityId == null) {
            throw fail(tracker, "No IdP in the session to ask for an additional authentication");
        }
        SAMLWrapperIdpConfiguration idp = idpByEntityId(cfg, idpEntityId, tracker);
        sendAuthnRequest(response, cfg, idp, tracker.getOriginalUrl(), new LinkedHashMap<>(),
                assertionConsumerServiceUrl, tracker, idp.isForceAuthenticationForAdditionalAuthentication());
    }

    private void sendAuthnRequest(HttpServletResponse response, SAMLWrapperConfiguration cfg,
                                  SAMLWrapperIdpConfiguration idp, String originalUrl, Map<String, String> parameters,
                                  String assertionConsumerServiceUrl, SAMLAuthenticationTracker tracker,
                                  boolean forceAuthn) throws SAMLWrapperException, IOException {
        Binding binding = idp.getSelectedLoginBinding() == null ? Binding.POST : idp.getSelectedLoginBinding();
        String destination = binding == Binding.POST ? idp.getPostBindingURL() : idp.getRedirectBindingURL();
        if (isBlank(destination)) {
            throw fail(tracker, "IdP " + idp.getEntityId() + " has no SSO URL for the " + binding + " binding");
        }
        AuthnRequest authnRequest = SamlMessages.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        authnRequest.setID(SamlMessages.createID());
        authnRequest.setVersion(SAMLVersion.VERSION_20);
        authnRequest.setIssueInstant(new DateTime());
        authnRequest.setDestination(destination);
        authnRequest.setIssuer(SamlMessages.issuer(cfg.getEntityId()));
        authnRequest.setAssertionConsumerServiceURL(isBlank(idp.getRequestUrlOverride()) ? assertionConsumerServiceUrl
                : idp.getRequestUrlOverride());
        ProtocolBindingOfResponse responseBinding = idp.getProtocolBindingOfResponse();
        if (responseBinding == ProtocolBindingOfResponse.SAME_AS_REQUEST) {
            authnRequest.setProtocolBinding(binding.getUri());
        } else if (responseBinding != null && responseBinding != ProtocolBindingOfResponse.NONE) {
            authnRequest.setProtocolBinding(Binding.valueOf(responseBinding.name()).getUri());
        }
        if (idp.getNameIdFormatInRequest() != null && idp.getNameIdFormatInRequest().getUri() != null) {
            NameIDPolicy nameIDPolicy = SamlMessages.build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
            nameIDPolicy.setFormat(idp.getNameIdFormatInRequest().getUri());
            nameIDPolicy.setAllowCreate(true);
            authnRequest.setNameIDPolicy(nameIDPolicy);
        }
        authnRequest.setRequestedAuthnContext(requestedAuthnContext(idp));
        if (forceAuthn) {
            authnRequest.setForceAuthn(true);
        }
        tracker.setSamlRequestId(authnRequest.getID());
        tracker.setSamlStatus(SamlStatus.CREATED_REQUEST);
        String relayState = idp.isIncludeUrlInRelayState() && originalUrl != null ? originalUrl : tracker.getTrackerId();
        tracker.setOutgoingRelayState(relayState);
        send(response, binding, destination, "SAMLRequest", authnRequest,
                idp.isSignRequests() ? spCredential(cfg, tracker) : null, relayStateParameter(idp), relayState,
                parameters, tracker);
        tracker.setSamlStatus(SamlStatus.SENT_REQUEST);
        tracker.add(logger, Level.INFO, "Sent AuthnRequest {} to {} by {}{}", authnRequest.getID(), destination,
                binding, forceAuthn ? " with ForceAuthn" : "");
    }

    private static RequestedAuthnContext requestedAuthnContext(SAMLWrapperIdpConfiguration idp) {
        SAMLWrapperIdpConfiguration.AuthnContextComparisonType comparison = idp.getAuthnContextComparisonType();
        List<String> classRefs = idp.getAuthnContextClassRefs() == null ? List.of() : idp.getAuthnContextClassRefs();
        List<String> declRefs = idp.getAuthnContextDeclRefs() == null ? List.of() : idp.getAuthnContextDeclRefs();
        if (comparison == null || comparison == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none
                || (classRefs.isEmpty() && declRefs.isEmpty())) {
            return null;
        }
        RequestedAuthnContext context = SamlMessages.build(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
        switch (comparison) {
            case exact:
                context.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
                break;
            case minimum:
                context.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
                break;
            case maximum:
                context.setComparison(AuthnContextComparisonTypeEnumeration.MAXIMUM);
                break;
            default:
                context.setComparison(AuthnContextComparisonTypeEnumeration.BETTER);
        }
        for (String classRef : classRefs) {
            AuthnContextClassRef ref = SamlMessages.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
            ref.setAuthnContextClassRef(classRef);
            context.getAuthnContextClassRefs().add(ref);
        }
        for (String declRef : declRefs) {
            AuthnContextDeclRef ref = SamlMessages.build(AuthnContextDeclRef.DEFAULT_ELEMENT_NAME);
            ref.setAuthnContextDeclRef(declRef);
            context.getAuthnContextDeclRefs().add(ref);
        }
        return context;
    }

    // ---- single logout

    @Override
    public void initiateSingleLogout(HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler,
                                     SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {
        HttpSession session = request.getSession(false);
        initiateSingleLogout(request, response, logoutHandler, tracker, sessionAttribute(session, SESSION_SESSIONINDEX),
                sessionAttribute(session, SESSION_NAMEID), sessionAttribute(session, SESSION_IDP));
    }

    @Override
    public void initiateSingleLogout(HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler,
                                     SAMLAuthenticationTracker tracker, String sessionIndex, String nameId,
                                     String idpEntityId)
        throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {
        SAMLWrapperConfiguration cfg = configuration();
        SAMLWrapperIdpConfiguration idp = idpEntityId == null ? null : findIdp(cfg, idpEntityId);
        logoutHandler.logout(request, response, tracker);
        if (idp == null || !idp.isSingleLoutoutEnabled() || nameId == null) {
            tracker.add(logger, Level.DEBUG, "No single logout at the IdP {}: not enabled or no NameID", idpEntityId);
            logoutHandler.showLoggedOutPage(request, response, tracker);
            return;
        }
        Binding binding = idp.getSelectedLogoutBinding() == null ? Binding.POST : idp.getSelectedLogoutBinding();
        String destination = binding == Binding.POST ? idp.getPostBindingLogoutURL() : idp.getRedirectBindingLogoutURL();
        if (isBlank(destination)) {
            throw fail(tracker, "IdP " + idp.getEntityId() + " has no logout URL for the " + binding + " binding");
        }
        LogoutRequest logoutRequest = SamlMessages.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        logoutRequest.setID(SamlMessages.createID());
        logoutRequest.setVersion(SAMLVersion.VERSION_20);
        logoutRequest.setIssueInstant(new DateTime());
        logoutRequest.setDestination(destination);
        logoutRequest.setIssuer(SamlMessages.issuer(cfg.getEntityId()));
        NameID nameID = SamlMessages.build(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue(nameId);
        logoutRequest.setNameID(nameID);
        if (sessionIndex != null) {
            SessionIndex index = SamlMessages.build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setSessionIndex(sessionIndex);
            logoutRequest.getSessionIndexes().add(index);
        }
        tracker.setSamlLogoutRequestId(logoutRequest.getID());
        send(response, binding, destination, "SAMLRequest", logoutRequest,
                idp.isSignRequests() ? spCredential(cfg, tracker) : null, relayStateParameter(idp),
                tracker.getTrackerId(), Map.of(), tracker);
        tracker.setSingleLogoutStatus(SingleLogoutStatus.REQUEST_SENT);
        tracker.add(logger, Level.INFO, "Sent LogoutRequest {} for {} to {}", logoutRequest.getID(), nameId, destination);
    }

    // ---- receiving

    @Override
    public boolean handleSAMLMessage(HttpServletRequest request, HttpServletResponse response, LoginHandler loginHandler,
                                     LogoutHandler logoutHandler, String clusterNodeId)
        throws SAMLWrapperException, LoginHandlerException, LogoutHandlerException, IOException, ServletException {
        String encodedResponse = request.getParameter("SAMLResponse");
        String encoded = encodedResponse != null ? encodedResponse : request.getParameter("SAMLRequest");
        if (encoded == null) {
            return false;
        }
        SAMLWrapperConfiguration cfg = configuration();
        boolean redirect = "GET".equalsIgnoreCase(request.getMethod());
        String xml = SamlMessages.decode(encoded, redirect);
        XMLObject message = SamlMessages.parse(xml);
        if (cfg.isValidateSamlMessageXml()) {
            validateXml(message);
        }
        Binding binding = redirect ? Binding.REDIRECT : Binding.POST;
        if (message instanceof Response) {
            handleResponse(request, response, loginHandler, cfg, (Response) message, binding, xml);
        } else if (message instanceof LogoutRequest) {
            handleLogoutRequest(request, response, logoutHandler, cfg, (LogoutRequest) message, binding, xml);
        } else if (message instanceof LogoutResponse) {
            handleLogoutResponse(request, response, logoutHandler, cfg, (LogoutResponse) message, binding, xml);
        } else {
            throw new SAMLWrapperException("Unexpected SAML message " + message.getElementQName().getLocalPart());
        }
        return true;
    }

    private static void validateXml(XMLObject message) throws SAMLWrapperException {
        try {
            ValidatorSuite suite = org.opensaml.Configuration.getValidatorSuite("saml2-core-schema-validator");
            suite.validate(message);
        } catch (ValidationException e) {
            throw new SAMLWrapperException("SAML message does not match the schema: " + e.getMessage(), e);
        }
    }

    private void handleResponse(HttpServletRequest request, HttpServletResponse response, LoginHandler loginHandler,
                                SAMLWrapperConfiguration cfg, Response samlResponse, Binding binding, String xml)
        throws SAMLWrapperException, LoginHandlerException, IOException {
        String defaultRelayState = request.getParameter(DEFAULT_RELAY_STATE);
        SAMLAuthenticationTracker tracker = samlResponse.getInResponseTo() == null ? null
                : trackerRepository.getBySamlRequestId(samlResponse.getInResponseTo());
        if (tracker == null && defaultRelayState != null && trackerRepository.has(defaultRelayState)) {
            tracker = trackerRepository.get(defaultRelayState, false);
        }
        if (tracker == null) {
            tracker = trackerRepository.create();
            tracker.add(logger, Level.INFO, "Response {} answers no known request (InResponseTo {}), new tracker",
                    samlResponse.getID(), samlResponse.getInResponseTo());
        }
        tracker.setSamlStatus(SamlStatus.RECEIVED_RESPONSE);
        tracker.add(SamlMessages.information(Direction.RECEIVED, binding, samlResponse, xml));

        checkStatus(samlResponse, tracker, "Response");
        if (samlResponse.getAssertions().size() != 1) {
            throw fail(tracker, samlResponse.getEncryptedAssertions().isEmpty()
                    ? "Response must contain exactly one assertion, it has " + samlResponse.getAssertions().size()
                    : "Encrypted assertions are not supported");
        }
        Assertion assertion = samlResponse.getAssertions().get(0);
        String issuer = issuerValue(assertion.getIssuer());
        SAMLWrapperIdpConfiguration idp = issuer == null ? null : findIdp(cfg, issuer);
        if (idp == null) {
            throw fail(tracker, "No IdP is configured for the issuer " + issuer);
        }
        String responseIssuer = issuerValue(samlResponse.getIssuer());
        if (responseIssuer != null && findIdp(cfg, responseIssuer) != idp) {
            throw fail(tracker, "Issuer " + responseIssuer + " of the Response is not accepted for IdP " + idp.getEntityId());
        }
        String relayState = request.getParameter(relayStateParameter(idp));
        tracker.setIncomingRelayState(relayState);

        checkSignatures(cfg, idp, samlResponse, assertion, tracker);
        if (idp.isValidateDestination() && samlResponse.getDestination() != null
                && !samlResponse.getDestination().equals(request.getRequestURL().toString())
                && !samlResponse.getDestination().equals(cfg.getPostBindingURL())
                && !samlResponse.getDestination().equals(cfg.getRedirectBindingURL())
                && !samlResponse.getDestination().equals(idp.getRequestUrlOverride())) {
            throw fail(tracker, "Destination " + samlResponse.getDestination() + " of the Response is not this SP");
        }
        Conditions conditions = assertion.getConditions();
        if (idp.isValidateAudience() && conditions != null) {
            for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
                if (restriction.getAudiences().stream().map(Audience::getAudienceURI).noneMatch(cfg.getEntityId()::equals)) {
                    throw fail(tracker, "Assertion is not for this SP: the audience is not " + cfg.getEntityId());
                }
            }
        }
        checkSubjectConfirmation(cfg, assertion, tracker);
        if (cfg.isEnforceResponseValidityDates() && conditions != null) {
            checkDates(cfg, conditions.getNotBefore(), conditions.getNotOnOrAfter(), tracker);
        }
        if (cfg.isEnforceResponseIDUniqueness()) {
            if (responseIDStore.contains(samlResponse.getID())) {
                throw fail(tracker, "Response ID " + samlResponse.getID() + " has already been used");
            }
            responseIDStore.add(samlResponse.getID());
        }
        if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            throw fail(tracker, "Assertion contains no Subject with a NameID");
        }
        String nameId = assertion.getSubject().getNameID().getValue();
        String sessionIndex = assertion.getAuthnStatements().stream().map(AuthnStatement::getSessionIndex)
                .filter(index -> index != null).findFirst().orElse(null);
        LoginInformation loginInformation = new ImmutableLoginInformation(idp.getEntityId(), nameId, attributes(assertion, nameId));
        tracker.setLoginInformation(loginInformation);
        tracker.setSamlStatus(SamlStatus.PROCESSED_RESPONSE);
        tracker.add(logger, Level.INFO, "Accepted Response {} of IdP {} for NameID {}", samlResponse.getID(),
                idp.getEntityId(), nameId);

        String assertionXml = cfg.isAttachSamlAssertionToSession() ? SamlMessages.toXml(assertion) : null;
        // the login's redirect check reads the IdP; the rest is kept once the login handler accepted the answer
        request.getSession(true).setAttribute(SESSION_IDP, idp.getEntityId());
        String target = relayState != null && relayState.equals(tracker.getTrackerId()) ? tracker.getOriginalUrl() : relayState;
        loginHandler.login(request, response, loginInformation, target, tracker, sessionIndex, nameId, idp.getEntityId());
        rememberInSession(request, idp, tracker, nameId, sessionIndex, assertionXml);
    }

    private static void rememberInSession(HttpServletRequest request, SAMLWrapperIdpConfiguration idp,
                                          SAMLAuthenticationTracker tracker, String nameId, String sessionIndex,
                                          String assertionXml) {
        HttpSession session = request.getSession(true);
        session.setAttribute(SESSION_IDP, idp.getEntityId());
        session.setAttribute(SESSION_TRACKER, tracker.getTrackerId());
        session.setAttribute(SESSION_NAMEID, nameId);
        session.setAttribute(SESSION_SESSIONINDEX, sessionIndex);
        if (assertionXml != null) {
            session.setAttribute(SESSION_ASSERTION, assertionXml);
        }
    }

    private static Map<String, List<String>> attributes(Assertion assertion, String nameId) {
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            for (Attribute attribute : statement.getAttributes()) {
                List<String> values = attributes.computeIfAbsent(attribute.getName(), name -> new ArrayList<>());
                for (XMLObject value : attribute.getAttributeValues()) {
                    values.add(value.getDOM().getTextContent());
                }
            }
        }
        attributes.put(ATTR_NAMEID, Collections.singletonList(nameId));
        return attributes;
    }

    private void checkSignatures(SAMLWrapperConfiguration cfg, SAMLWrapperIdpConfiguration idp, Response samlResponse,
                                 Assertion assertion, SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        List<X509Certificate> certificates = idpCertificates(idp, tracker);
        boolean responseSigned = samlResponse.getSignature() != null;
        if (responseSigned && !SamlMessages.verify(samlResponse.getSignature(), certificates)) {
            throw fail(tracker, "The signature of the Response is not valid");
        }
        boolean assertionSigned = assertion.getSignature() != null;
        if (assertionSigned && !SamlMessages.verify(assertion.getSignature(), certificates)) {
            throw fail(tracker, "The signature of the Assertion is not valid");
        }
        TrueFalseNone wantAssertionsSigned = idp.getWantAssertionsSigned() != null
                && idp.getWantAssertionsSigned() != TrueFalseNone.NONE ? idp.getWantAssertionsSigned()
                : cfg.getWantAssertionsSigned();
        if (wantAssertionsSigned == TrueFalseNone.TRUE && !assertionSigned) {
            throw fail(tracker, "The Assertion is not signed");
        }
        if (!responseSigned && !assertionSigned) {
            throw fail(tracker, "Neither the Response nor the Assertion is signed");
        }
    }

    private void checkSubjectConfirmation(SAMLWrapperConfiguration cfg, Assertion assertion,
                                          SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        boolean confirmed = false;
        List<SubjectConfirmation> confirmations = assertion.getSubject() == null ? List.of()
                : assertion.getSubject().getSubjectConfirmations();
        for (SubjectConfirmation confirmation : confirmations) {
            if (BEARER.equals(confirmation.getMethod())
                    || (cfg.isAcceptHolderOfKeyLikeBearer() && HOLDER_OF_KEY.equals(confirmation.getMethod()))) {
                confirmed = true;
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (cfg.isEnforceResponseValidityDates() && data != null) {
                    checkDates(cfg, data.getNotBefore(), data.getNotOnOrAfter(), tracker);
                }
            }
        }
        if (!confirmed) {
            throw fail(tracker, "The Assertion has no bearer SubjectConfirmation");
        }
    }

    private void checkDates(SAMLWrapperConfiguration cfg, DateTime notBefore, DateTime notOnOrAfter,
                            SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        DateTime now = new DateTime();
        long skewMillis = cfg.getClockSkew() * 1000L;
        if (notBefore != null && now.plus(skewMillis).isBefore(notBefore)) {
            throw fail(tracker, "The Assertion with NotBefore " + notBefore + " is not valid yet");
        }
        if (notOnOrAfter != null && !now.minus(skewMillis).isBefore(notOnOrAfter)) {
            throw fail(tracker, "The Assertion with NotOnOrAfter " + notOnOrAfter + " is expired");
        }
    }

    private void handleLogoutRequest(HttpServletRequest request, HttpServletResponse response,
                                     LogoutHandler logoutHandler, SAMLWrapperConfiguration cfg,
                                     LogoutRequest logoutRequest, Binding binding, String xml)
        throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {
        SAMLAuthenticationTracker tracker = sessionTracker(request);
        tracker.add(SamlMessages.information(Direction.RECEIVED, binding, logoutRequest, xml));
        tracker.setSingleLogoutStatus(SingleLogoutStatus.REQUEST_RECEIVED);
        SAMLWrapperIdpConfiguration idp = idpOfMessage(cfg, logoutRequest.getIssuer(), tracker);
        checkLogoutSignature(request, idp, logoutRequest, binding, "SAMLRequest", idp.isAcceptUnsignedLogoutRequest(), tracker);
        if (logoutRequest.getSessionIndexes().isEmpty() && !idp.isAcceptLogoutRequestWithoutSessionIndex()) {
            throw fail(tracker, "LogoutRequest " + logoutRequest.getID() + " has no SessionIndex");
        }
        tracker.add(logger, Level.INFO, "Logging out on LogoutRequest {} of IdP {}", logoutRequest.getID(), idp.getEntityId());
        logoutHandler.logout(request, response, tracker);
        if (!idp.isSendLogoutResponseAfterLogoutRequest()) {
            logoutHandler.showLoggedOutPage(request, response, tracker);
            return;
        }
        Binding responseBinding = idp.getSelectedLogoutBinding() == null ? binding : idp.getSelectedLogoutBinding();
        String destination = responseBinding == Binding.POST
                ? firstNonBlank(idp.getPostBindingLogoutResponseURL(), idp.getPostBindingLogoutURL())
                : firstNonBlank(idp.getRedirectBindingLogoutResponseURL(), idp.getRedirectBindingLogoutURL());
        if (destination == null) {
            throw fail(tracker, "IdP " + idp.getEntityId() + " has no logout URL for the " + responseBinding + " binding");
        }
        LogoutResponse logoutResponse = SamlMessages.build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        logoutResponse.setID(SamlMessages.createID());
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setIssueInstant(new DateTime());
        logoutResponse.setInResponseTo(logoutRequest.getID());
        logoutResponse.setDestination(destination);
        logoutResponse.setIssuer(SamlMessages.issuer(cfg.getEntityId()));
        Status status = SamlMessages.build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = SamlMessages.build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS_URI);
        status.setStatusCode(statusCode);
        logoutResponse.setStatus(status);
        send(response, responseBinding, destination, "SAMLResponse", logoutResponse,
                idp.isSignLogoutResponse() ? spCredential(cfg, tracker) : null, relayStateParameter(idp),
                request.getParameter(relayStateParameter(idp)), Map.of(), tracker);
        tracker.setSingleLogoutStatus(SingleLogoutStatus.RESPONSE_SENT);
    }

    private void handleLogoutResponse(HttpServletRequest request, HttpServletResponse response,
                                      LogoutHandler logoutHandler, SAMLWrapperConfiguration cfg,
                                      LogoutResponse logoutResponse, Binding binding, String xml)
        throws SAMLWrapperException, IOException, ServletException {
        SAMLAuthenticationTracker tracker = logoutResponse.getInResponseTo() == null ? null
                : trackerRepository.getBySamlLogoutRequestId(logoutResponse.getInResponseTo());
        if (tracker == null) {
            tracker = sessionTracker(request);
        }
        tracker.add(SamlMessages.information(Direction.RECEIVED, binding, logoutResponse, xml));
        SAMLWrapperIdpConfiguration idp = idpOfMessage(cfg, logoutResponse.getIssuer(), tracker);
        checkLogoutSignature(request, idp, logoutResponse, binding, "SAMLResponse", idp.isAcceptUnsignedLogoutResponse(), tracker);
        try {
            checkStatus(logoutResponse, tracker, "LogoutResponse");
            tracker.setSingleLogoutStatus(SingleLogoutStatus.RESPONSE_RECEIVED);
        } catch (SAMLWrapperException e) {
            tracker.setSingleLogoutStatus(SingleLogoutStatus.FAILED);
        }
        logoutHandler.showLoggedOutPage(request, response, tracker);
    }

    private void checkLogoutSignature(HttpServletRequest request, SAMLWrapperIdpConfiguration idp,
                                      SignableSAMLObject message, Binding binding, String messageParameter,
                                      boolean acceptUnsigned, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException {
        String type = message.getElementQName().getLocalPart();
        boolean signed = binding == Binding.REDIRECT ? request.getParameter("Signature") != null
                : message.getSignature() != null;
        if (!signed) {
            if (!acceptUnsigned) {
                throw fail(tracker, type + " is not signed");
            }
            return;
        }
        List<X509Certificate> certificates = idpCertificates(idp, tracker);
        boolean valid = binding == Binding.REDIRECT
                ? SamlMessages.verifyRedirectSignature(request.getQueryString(), messageParameter,
                        relayStateParameter(idp), certificates)
                : SamlMessages.verify(message.getSignature(), certificates);
        if (!valid) {
            throw fail(tracker, "The signature of the " + type + " is not valid");
        }
    }

    private static void checkStatus(StatusResponseType message, SAMLAuthenticationTracker tracker, String type)
        throws SAMLWrapperException {
        StatusCode code = message.getStatus() == null ? null : message.getStatus().getStatusCode();
        if (code != null && StatusCode.SUCCESS_URI.equals(code.getValue())) {
            return;
        }
        String statusMessage = message.getStatus() == null || message.getStatus().getStatusMessage() == null ? null
                : message.getStatus().getStatusMessage().getMessage();
        String value = code == null ? "none" : code.getValue()
                + (code.getStatusCode() == null ? "" : " / " + code.getStatusCode().getValue());
        tracker.setSamlStatus(SamlStatus.ERROR);
        tracker.add(logger, Level.ERROR, "The IdP answered the {} with status {}: {}", type, value, statusMessage);
        throw new SAMLWrapperException("The IdP answered with status " + value, null, tracker, statusMessage);
    }

    // ---- helpers

    private SAMLWrapperConfiguration configuration() throws SAMLWrapperException {
        if (configuration == null) {
            throw new SAMLWrapperException("SAML is not configured yet");
        }
        return configuration;
    }

    private SAMLAuthenticationTracker sessionTracker(HttpServletRequest request) {
        String trackerId = sessionAttribute(request.getSession(false), SESSION_TRACKER);
        SAMLAuthenticationTracker tracker = trackerId == null ? null : trackerRepository.get(trackerId, false);
        return tracker == null ? trackerRepository.create() : tracker;
    }

    private static String sessionAttribute(HttpSession session, String name) {
        Object value = session == null ? null : session.getAttribute(name);
        return value == null ? null : value.toString();
    }

    /** The IdP whose entity id or accepted issuers hold the issuer. */
    private static SAMLWrapperIdpConfiguration findIdp(SAMLWrapperConfiguration cfg, String issuer) {
        for (SAMLWrapperIdpConfiguration idp : cfg.getSamlIdPConfigurations()) {
            if (issuer.equals(idp.getEntityId())
                    || (idp.getAcceptedIssuers() != null && idp.getAcceptedIssuers().contains(issuer))) {
                return idp;
            }
        }
        return null;
    }

    private static SAMLWrapperIdpConfiguration idpByEntityId(SAMLWrapperConfiguration cfg, String entityId,
                                                             SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        for (SAMLWrapperIdpConfiguration idp : cfg.getSamlIdPConfigurations()) {
            if (idp.getEntityId() != null && idp.getEntityId().equals(entityId)) {
                return idp;
            }
        }
        throw fail(tracker, "No SAML IdP is configured with the entity id " + entityId);
    }

    private static SAMLWrapperIdpConfiguration idpOfMessage(SAMLWrapperConfiguration cfg, Issuer issuer,
                                                            SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        SAMLWrapperIdpConfiguration idp = issuerValue(issuer) == null ? null : findIdp(cfg, issuerValue(issuer));
        if (idp == null) {
            throw fail(tracker, "No IdP is configured for the issuer " + issuerValue(issuer));
        }
        return idp;
    }

    private static String issuerValue(Issuer issuer) {
        return issuer == null || issuer.getValue() == null ? null : issuer.getValue().trim();
    }

    /** The IdP's certificates; expired ones are left out when the IdP's certificate validity is checked. */
    private static List<X509Certificate> idpCertificates(SAMLWrapperIdpConfiguration idp, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException {
        List<X509Certificate> certificates = new ArrayList<>();
        for (String pem : idp.getCertificatePEMs() == null ? List.<String>of() : idp.getCertificatePEMs()) {
            try {
                X509Certificate certificate = SamlMessages.readCertificate(pem);
                if (idp.isCheckCertificateValidity()) {
                    certificate.checkValidity();
                }
                certificates.add(certificate);
            } catch (CertificateException e) {
                tracker.add(logger, Level.WARNING, "Certificate of IdP {} not used: {}", idp.getEntityId(), e.getMessage());
            } catch (GeneralSecurityException e) {
                tracker.add(logger, Level.WARNING, "Certificate of IdP {} can't be read: {}", idp.getEntityId(), e.getMessage());
            }
        }
        if (certificates.isEmpty()) {
            throw fail(tracker, "IdP " + idp.getEntityId() + " has no usable certificate to check signatures");
        }
        return certificates;
    }

    private static BasicX509Credential spCredential(SAMLWrapperConfiguration cfg, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException {
        if (isBlank(cfg.getCertificatePEM()) || isBlank(cfg.getPrivateKeyPEM())) {
            throw fail(tracker, "Signing is configured, but there is no SP certificate and private key");
        }
        return SamlMessages.credential(cfg.getCertificatePEM(), cfg.getPrivateKeyPEM());
    }

    private static void send(HttpServletResponse response, Binding binding, String destination, String messageParameter,
                             SignableSAMLObject message, BasicX509Credential credential, String relayStateParameter,
                             String relayState, Map<String, String> parameters, SAMLAuthenticationTracker tracker)
        throws SAMLWrapperException, IOException {
        String xml;
        if (binding == Binding.POST) {
            if (credential != null) {
                SamlMessages.sign(message, credential);
            }
            xml = SamlMessages.toXml(message);
            response.setHeader("Cache-Control", "no-cache, no-store");
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(SamlMessages.postForm(destination, messageParameter, xml, relayStateParameter,
                    relayState, parameters));
        } else {
            xml = SamlMessages.toXml(message);
            response.sendRedirect(SamlMessages.redirectUrl(destination, messageParameter, xml, relayStateParameter,
                    relayState, parameters, credential));
        }
        tracker.add(SamlMessages.information(Direction.SENT, binding, message, xml));
    }

    private static String relayStateParameter(SAMLWrapperIdpConfiguration idp) {
        return isBlank(idp.getRelayStateParameterName()) ? DEFAULT_RELAY_STATE : idp.getRelayStateParameterName();
    }

    private static SAMLWrapperException fail(SAMLAuthenticationTracker tracker, String message) {
        if (tracker != null) {
            tracker.setSamlStatus(SamlStatus.ERROR);
            tracker.add(logger, Level.ERROR, message);
        }
        return new SAMLWrapperException(message, tracker);
    }

    private static String firstNonBlank(String first, String second) {
        return !isBlank(first) ? first : isBlank(second) ? null : second;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
