/*
 * Builds SAML 2.0 authentication requests for a single identity provider and turns that provider's
 * responses into user data. The constructor decodes up to two certificates into signature
 * validators. processSAMLResponse takes the first assertion, optionally checks its validity dates,
 * and accepts the response if either the response signature or the assertion signature verifies.
 * It then maps the assertion's attributes to a userid, full name, email and two group lists.
 * Outgoing requests are delivered either as a redirect URL (deflated, Base64, URL-encoded) or as
 * an auto-submitting HTML form (Base64 only). All configuration is held in final fields set once
 * by the constructor.
 */
package com.priritor.samlprocessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Util;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SingleIdpSAMLProcessor {
	
	private final String useridAttribute;
	private final String idpUrl;
	private final String emailAttribute;
	private final String fullNameAttribute;
	private final String groupAttribute;
	private final String issuerIdP;
	private final String consumerURL;
	private final String relayStateParameterName;
	/**
	 * Checks that a signature has the structure the SAML signature profile requires, before any
	 * cryptographic check is tried.
	 */
	private final SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();
	/**
	 * Null when no first certificate was configured; validateSignature then skips straight to the
	 * second validator.
	 */
	private final SignatureValidator idpSignatureValidator;
	/**
	 * Lets a second certificate, for example a rollover key, also verify signatures; null when not
	 * configured.
	 */
	private final SignatureValidator secondIdpSignatureValidator;
	private final boolean omitRequestedAuthnContext;
	private final String useridTransformationRegex;
	private final String useridTransformationReplacement;
	private final boolean lowercaseConvert;
	private final List<String> defaultGroups;
	private final List<String> defaultSdCustomerGroups;
	private final boolean updateUser;
	private final boolean removeFromGroups;
    private final boolean updateExisting;
	private final Long directoryForNewUsers;
	private final boolean enforceResponseValidityDates;
	/**
	 * True only when both validators are null. Despite the name, processSAMLResponse then rejects
	 * every response, because no signature can verify.
	 */
	private final boolean skipCertificateValidation;
	
	private static final Logger logger = LoggerFactory.getLogger(SingleIdpSAMLProcessor.class);
	
	/**
	 * A null, empty or whitespace-only certificate string counts as absent. Only the first
	 * certificate decoded from each string is used, and only its public key is kept. A
	 * CertificateException from decoding propagates to the caller.
	 */
	public SingleIdpSAMLProcessor(String idpUrl, String issuerIdP, String useridAttribute, String emailAttribute, String fullNameAttribute, String groupAttribute, String consumerURL, String relayStateParameterName, String base64encodedCertificate, String secondBase64encodedCertificate, boolean omitRequestedAuthnContext, String useridTransformationRegex, String useridTransformationReplacement, boolean lowercaseConvert, List<String> defaultGroups, List<String> defaultSdCustomerGroups, boolean updateUser, boolean removeFromGroups, boolean updateExisting, Long directoryIdForNewUsers, boolean enforceResponseValidityDates) throws CertificateException {
		this.idpUrl = idpUrl;
		this.issuerIdP = issuerIdP;
		this.consumerURL = consumerURL;
		this.relayStateParameterName = relayStateParameterName;
		this.omitRequestedAuthnContext = omitRequestedAuthnContext;
		this.useridTransformationRegex = useridTransformationRegex;
		this.useridTransformationReplacement = useridTransformationReplacement;
		this.lowercaseConvert = lowercaseConvert;
		this.useridAttribute = useridAttribute;
		this.fullNameAttribute = fullNameAttribute;
		this.emailAttribute = emailAttribute;
		this.groupAttribute = groupAttribute;
		this.defaultGroups = defaultGroups;
		this.defaultSdCustomerGroups = defaultSdCustomerGroups;
		this.updateUser = updateUser;
		this.removeFromGroups = removeFromGroups;
		this.updateExisting = updateExisting;
		this.directoryForNewUsers = directoryIdForNewUsers;
		this.enforceResponseValidityDates = enforceResponseValidityDates;
		if (base64encodedCertificate != null && !base64encodedCertificate.trim().isEmpty()) {
			BasicX509Credential publicCredential = new BasicX509Credential();
			Collection<X509Certificate> certificates = X509Util.decodeCertificate(base64encodedCertificate.getBytes());
			X509Certificate idpCertificate = certificates.iterator().next();
			PublicKey pk = idpCertificate.getPublicKey();
			publicCredential.setPublicKey(pk);
			idpSignatureValidator = new SignatureValidator(publicCredential);
		} else {
			idpSignatureValidator = null;
			logger.warn("No certificate specified for Idp {}.", issuerIdP);
		}
		if (secondBase64encodedCertificate != null && !secondBase64encodedCertificate.trim().isEmpty()) {
			BasicX509Credential publicCredential = new BasicX509Credential();
			Collection<X509Certificate> certificates = X509Util.decodeCertificate(secondBase64encodedCertificate.getBytes());
			X509Certificate idpCertificate = certificates.iterator().next();
			PublicKey pk = idpCertificate.getPublicKey();
			publicCredential.setPublicKey(pk);
			secondIdpSignatureValidator = new SignatureValidator(publicCredential);
		} else {
			secondIdpSignatureValidator = null;
			logger.debug("No second certificate specified for Idp {}.", issuerIdP);
		}
		skipCertificateValidation = (idpSignatureValidator == null && secondIdpSignatureValidator == null);
		if (skipCertificateValidation) {
			logger.warn("No certificate specified for IdP {}, responses cannot be validated and will be rejected!", issuerIdP);
		}
	}

	/**
	 * Returns the AuthnRequest as an XML string. A null or empty issuerUrl falls back to
	 * consumerURL, and that value is used both as the Issuer and as the
	 * AssertionConsumerServiceURL.
	 */
	public String createSAMLAuthenticationRequest(String issuerUrl) throws SAMLProcessorException {
	    logger.debug("Building request message...");

	    IssuerBuilder issuerBuilder = new IssuerBuilder();
	    Issuer issuer = issuerBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "samlp");
	    if (issuerUrl == null || issuerUrl.isEmpty())
	    	issuerUrl = consumerURL;
	    issuer.setValue(issuerUrl);

	    DateTime issueInstant = new DateTime();

	    AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
	    AuthnRequest authRequest = authRequestBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest", "samlp");

	    authRequest.setVersion(SAMLVersion.VERSION_20);
	    authRequest.setIssueInstant(issueInstant);
	    authRequest.setAssertionConsumerServiceURL(issuerUrl);
	    authRequest.setDestination(idpUrl);
	    authRequest.setIssuer(issuer);

	    // With MINIMUM comparison, the IdP is asked to authenticate with the Password class or a
	    // stronger one.
	    if (!omitRequestedAuthnContext) {
		    AuthnContextClassRefBuilder authnContextClassRefBuilder = new AuthnContextClassRefBuilder();
		    AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContextClassRef", "saml");
		    authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

		    RequestedAuthnContextBuilder requestedAuthnContextBuilder = new RequestedAuthnContextBuilder();
		    RequestedAuthnContext requestedAuthnContext = requestedAuthnContextBuilder.buildObject();
		    requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
		    requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);

		    authRequest.setRequestedAuthnContext(requestedAuthnContext);
	    }
	    // A fresh random ID is made for each request.
	    authRequest.setID(createID());

	    Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authRequest);

	    try {
		    // Marshalling creates the DOM, so the debug output that reads getDOM() must come after
		    // this call.
		    Element authDOM = marshaller.marshall(authRequest);
		    if (logger.isDebugEnabled()) {
			    logger.debug(SAMLProcessor.elementToString(authRequest.getDOM()));		    	
		    }
		    StringWriter rspWrt = new StringWriter();
		    XMLHelper.writeNode(authDOM, rspWrt);
		    String responseXML = rspWrt.toString();
		    return responseXML;
	    } catch (MarshallingException e) {
	    	throw new SAMLProcessorException(e);
	    }
	}
	
	/**
	 * Returns false for a null signature or a profile failure. Otherwise it tries the first
	 * certificate, and tries the second only if the first is absent or fails. With no certificates
	 * configured, the result is always false.
	 */
	public boolean validateSignature(Signature signature) {
		if (signature == null) {
			logger.debug("Signature is null");
			return false;
		}
		
		try {
			signatureProfileValidator.validate(signature);
		} catch (ValidationException e) {
			logger.warn("Signature Profile validation failed", e);
			return false;
		}
		boolean firstSucceeded = false;
		if (idpSignatureValidator != null) {
			try {
				idpSignatureValidator.validate(signature);
				firstSucceeded = true;
			} catch (ValidationException e) {
				logger.warn("Validation against first certificate failed",e);
				firstSucceeded = false;
			}			
		}
		boolean secondSucceeded = false;
		if (!firstSucceeded && secondIdpSignatureValidator != null) {
			try {
				secondIdpSignatureValidator.validate(signature);
				secondSucceeded = true;
			} catch (ValidationException e) {
				logger.warn("Validation against second certificate failed",e);
				secondSucceeded = false;
			}			
		}
		return firstSucceeded || secondSucceeded;
	}
	
	/**
	 * Checks the Conditions and every SubjectConfirmationData, and throws on the first bound that
	 * is violated. A missing bound is only logged. For example, with NotOnOrAfter at 10:05:00, a
	 * check at 10:06 throws as expired, while a check at exactly 10:05:00 passes, because isAfter
	 * is false for equal instants.
	 */
	public void validateResponseDates(Assertion assertion) throws SAMLProcessorException {
		DateTime now = new DateTime();
		
		boolean foundNotBefore = false;
		boolean foundNotOnOrAfter = false;
		Conditions conditions = assertion.getConditions();
		if (conditions == null) {
			logger.debug("Response contains no Conditions");
		} else {
			DateTime notBefore = conditions.getNotBefore();
			if (notBefore != null) {
				foundNotBefore = true;
				if (now.isBefore(notBefore)) {
					throw new SAMLProcessorException("SAMLResponse with NotBefore "+notBefore.toString()+" is not valid yet");
				}
			}
			
			DateTime notOnOrAfter = conditions.getNotOnOrAfter();
			if (notOnOrAfter != null) {
				foundNotOnOrAfter = true;
				if (now.isAfter(notOnOrAfter)) {
					throw new SAMLProcessorException("SAMLResponse with NotOnOrAfter "+notOnOrAfter.toString()+" is expired");
				}
			}
		}
		Subject subject = assertion.getSubject();
		if (subject == null) {
			logger.warn("Assertion contains no Subject!");
		} else {
			Collection<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
			if (subjectConfirmations != null) {
				for (SubjectConfirmation subjectConfirmation: subjectConfirmations) {
					SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
					if (subjectConfirmationData != null) {
						DateTime notBefore = subjectConfirmationData.getNotBefore();
						if (notBefore != null) {
							foundNotBefore = true;
							if (now.isBefore(notBefore)) {
								throw new SAMLProcessorException("SAMLResponse with NotBefore "+notBefore.toString()+" is not valid yet");
							}
						}
						
						DateTime notOnOrAfter = subjectConfirmationData.getNotOnOrAfter();
						if (notOnOrAfter != null) {
							foundNotOnOrAfter = true;
							if (now.isAfter(notOnOrAfter)) {
								throw new SAMLProcessorException("SAMLResponse with NotOnOrAfter "+notOnOrAfter.toString()+" is expired");
							}
						}
					}
				}
			}
		}
		if (!foundNotOnOrAfter) {
			logger.warn("No NotOnOrAfter-attribute found in SAMLResponse, not validating this.");
		}
		if (!foundNotBefore) {
			logger.warn("No NotBefore-attribute found in SAMLResponse, not validating this.");
		}
	}
	
	/**
	 * Uses only the first assertion. A missing assertion yields a content object with success
	 * false rather than an exception. Every exception raised inside, including the
	 * SAMLProcessorException thrown here, reaches the caller wrapped in a new
	 * SAMLProcessorException.
	 */
	public SAMLResponseContent processSAMLResponse(Response response) throws SAMLProcessorException {
		Map<String, List<String>> attributeMap = new HashMap<String, List<String>>();
		try {
			// An unsigned Response gives a null signature and therefore false here, so acceptance
			// then depends on the assertion's signature.
			boolean responseSignatureValid = validateSignature(response.getSignature());
			
			Assertion assertion = null;
			List<Assertion> assertions = response.getAssertions();
			if (assertions != null && assertions.size() > 0) {
				assertion = response.getAssertions().get(0);
			}
			if (assertion == null) {
				logger.warn("Response contains no assertion");
				return new SAMLResponseContent(false, null, "Response contains no assertion", attributeMap, updateUser, removeFromGroups, updateExisting, directoryForNewUsers);
			}
			
			// Date checks run before the assertion signature is checked, so an expired assertion
			// fails on its dates whatever its signature.
			if (enforceResponseValidityDates)
				validateResponseDates(assertion);
			
			boolean assertionSignatureValid = validateSignature(assertion.getSignature());
			
			// A valid signature on either the Response or the Assertion is enough to accept it.
			if (!responseSignatureValid && !assertionSignatureValid) {
				if (!skipCertificateValidation) {
					throw new SAMLProcessorException("Neither Response nor Assertion contains a valid signature");
				} else {
					logger.warn("Could not validate Signature, no certificate is configured for IdP {}", issuerIdP);
					throw new SAMLProcessorException("No IdP certificate configured, response signature cannot be validated");
				}
			}
			
			String nameid;
			String reason = null;
			try {
				// A missing Subject or NameID throws here and sets a reason. A NameID whose value
				// is null leaves nameid null without a reason.
				nameid = assertion.getSubject().getNameID().getValue();
			} catch (NullPointerException e) {
				nameid = null;
				logger.warn("Assertion contains no Subject with a NameID value");
				reason = "Assertion contains no Subject with a NameID value";
			}
			
			// Each value is the text content of its DOM node. If the same attribute name appears
			// again, in this or another statement, the later values replace the earlier ones.
			for(AttributeStatement attributeStatement: assertion.getAttributeStatements()) {
				for(Attribute attribute: attributeStatement.getAttributes()){
					String name = attribute.getName();
					List<String> values = new ArrayList<String>();
					for(XMLObject attValueObject: attribute.getAttributeValues()){
						String value = attValueObject.getDOM().getTextContent();
						values.add(value);
					}
					attributeMap.put(name, values);
				}
			}
			
			String userid;
			// With no userid attribute configured, the NameID becomes the userid. Otherwise the
			// first value of the configured attribute is used, and any further values are ignored.
			if (useridAttribute == null || useridAttribute.trim().isEmpty()) {
				userid = nameid; // use the nameid element value as the userid
			} else {
				List<String> attrValues = attributeMap.get(useridAttribute);
				if (attrValues == null || attrValues.isEmpty()) {
					logger.error("No userid value in attribute {}", useridAttribute);
					reason = "No userid value in attribute "+useridAttribute;
					userid = null;
				} else {
					userid = attrValues.get(0); // use the first attribute value as the userid
				}
			}
			
			if (userid != null && useridTransformationRegex != null && !useridTransformationRegex.isEmpty()) {
				userid = userid.replaceAll(useridTransformationRegex, useridTransformationReplacement);
			}

			if (userid != null && lowercaseConvert) {
				userid = userid.toLowerCase();
			}
			
			String fullName = null;
			String emailAddress = null;
			// Both lists start as copies, so adding IdP groups never changes the configured
			// defaults.
			List<String> groups = new ArrayList<String>(defaultGroups.size());
			groups.addAll(defaultGroups);
			List<String> sdCustomerGroups = new ArrayList<String>(defaultSdCustomerGroups.size());
			sdCustomerGroups.addAll(defaultSdCustomerGroups);
				
			if (fullNameAttribute != null) {
				fullName = FieldCombiner.replaceFields(fullNameAttribute, attributeMap);
			}
			
			if (emailAttribute != null) {
				emailAddress = FieldCombiner.replaceFields(emailAttribute, attributeMap);
			}
			
			if (groupAttribute != null) {
				List<String> valueList = attributeMap.get(groupAttribute);
				if (valueList != null) {
					for (String value : valueList) {
						// Duplicates are checked only against groups. With defaults ["users"] for
						// both lists and attribute values ["users","admins"], groups becomes
						// ["users","admins"], while sdCustomerGroups only gains "admins".
						if (!groups.contains(value)) {
							groups.add(value);
							sdCustomerGroups.add(value);
						}
					}
				}
			}
			
			// Success depends only on whether a userid was found. The reason stays null on
			// success.
			return new SAMLResponseContent(userid != null, userid, reason, fullName, emailAddress, groups, sdCustomerGroups, attributeMap, updateUser, removeFromGroups, updateExisting, directoryForNewUsers);
		} catch (Exception e) {
			throw new SAMLProcessorException(e);
		}
	}

	/**
	 * Builds a URL in the HTTP-Redirect style. The request XML is raw-deflated, Base64-encoded
	 * without line breaks, then URL-encoded, and the original URL travels as the relay state
	 * value. Passthrough parameters are appended as given, after the SAMLRequest and relay state.
	 */
	public String buildRedirectToIdPurl(HttpServletRequest request, String originalUrl, String issuerUrl, Map<String, String> parametersToPassthrough) throws SAMLProcessorException{
		try {
			String requestXML = createSAMLAuthenticationRequest(issuerUrl);
			byte[] compressedRequest = compressSamlRequest(requestXML);
			String base64EncodedRequest = encodeBase64(compressedRequest);
			// add the request message as a URL parameter
			String urlEncodedRequestMessage = URLEncoder.encode(base64EncodedRequest, "ISO-8859-1"); //$NON-NLS-1$
			// add the RelayState as a URL parameter
			String urlEncodedOriginalUrl = URLEncoder.encode(originalUrl, "ISO-8859-1"); //$NON-NLS-1$
			
			// Redirect the user to the Identity Provider
			String paramIndicator = "?";
			// If the IdP URL already has a query string, the new parameters are joined with "&"
			// instead of starting a second "?".
			if (idpUrl.contains("?")) { //$NON-NLS-1$
				paramIndicator = "&"; //$NON-NLS-1$
			}
			String retMessage = idpUrl + paramIndicator + "SAMLRequest="+urlEncodedRequestMessage + "&"+ relayStateParameterName + "="+urlEncodedOriginalUrl;
			for (String param: parametersToPassthrough.keySet()) {
				retMessage += "&"+param+"="+parametersToPassthrough.get(param);			
			}
			return retMessage;
		} catch (IOException e) {
			throw new SAMLProcessorException(e);		
		}
	}
	
	/**
	 * Rejects any value containing <, > or a double quote. This is used for values placed inside
	 * HTML attribute quotes in the form.
	 */
	public void validateParameter(String param) throws IllegalArgumentException {
		if (param.contains(">") || param.contains("<") || param.contains("\"")) {
			throw new IllegalArgumentException("Value "+param+" is invalid");
		}
	}

	/**
	 * Builds the POST form. Unlike the redirect URL, the request here is only Base64-encoded, not
	 * deflated. Any failure, including an IllegalArgumentException from validateParameter, is
	 * wrapped in a SAMLProcessorException.
	 */
	public String buildPOSTtoIdPFormHtml(String originalUrl, String issuerUrl, Map<String, String> parametersToPassthrough) throws SAMLProcessorException{
		try {
			validateParameter(originalUrl);
			String request = createSAMLAuthenticationRequest(issuerUrl);
			String encodedRequest = encodeBase64(request.getBytes());
			
			StringBuffer retBuffer = new StringBuffer();
			logger.debug("Creating HTML Form for IdP redirect");
			
			retBuffer.append("<body>");
			retBuffer.append("<p>Please wait, we're redirecting you...</p>");
			retBuffer.append("<form method=\"POST\" enctype=\"application/x-www-form-urlencoded\" action=\"");
			retBuffer.append(idpUrl);
			retBuffer.append("\"/>");
			retBuffer.append("<input type=\"HIDDEN\" name=\"SAMLRequest\" value=\"");
			retBuffer.append(encodedRequest);
			retBuffer.append("\"/>");
			// The relay state field is written only when a parameter name is configured, but
			// originalUrl is validated either way.
			if (relayStateParameterName != null && relayStateParameterName.length()>0) {
				retBuffer.append("<input type=\"HIDDEN\" name=\"");
				retBuffer.append(relayStateParameterName);
				retBuffer.append("\" value=\"");
				retBuffer.append(originalUrl);
				retBuffer.append("\"></input>");
				
			}
			
			// Each passthrough name and value is checked before it is written into a hidden field.
			for (String param: parametersToPassthrough.keySet()) {
				validateParameter(param);
				String paramValue = parametersToPassthrough.get(param);
				validateParameter(paramValue);
				retBuffer.append("<input type=\"HIDDEN\" name=\"");
				retBuffer.append(param);
				retBuffer.append("\" value=\"");
				retBuffer.append(paramValue);
				retBuffer.append("\"></input>");
			}
			
			retBuffer.append("</form>");
			// The script submits the form as soon as the page loads, so the user sees only the
			// waiting message.
			retBuffer.append("<script type=\"text/javascript\">window.onload = function () { document.forms[0].submit(); }</script>");
			retBuffer.append("</body>");
			return retBuffer.toString();
		} catch (Exception e) {
			throw new SAMLProcessorException(e);
		}
	}
	
	/**
	 * Applies the same regex transformation as processSAMLResponse, but treats a null replacement
	 * as empty. It returns the userid unchanged when the regex is null or empty. No lowercasing is
	 * done here.
	 */
	public String transformUserid(String userid) {
		String regex = useridTransformationRegex == null ? "" : useridTransformationRegex;
		String replacement = useridTransformationReplacement == null ? "" : useridTransformationReplacement;
		if (regex.isEmpty()) {
			logger.debug("Transformation regex is empty, retuning {}",userid);
			return userid;
		} else {
			String transformed = userid.replaceAll(regex, replacement);
			logger.debug("Transformed userid {} to {} using regex {} and replacement {}", new String[]{userid, transformed, regex, replacement});
			return transformed;
		}
	}
	
	/**
	 * With nowrap set to true, the Deflater writes raw DEFLATE data with no zlib header or
	 * checksum, the form the SAML redirect binding expects. Closing the stream flushes the last
	 * compressed bytes, so toByteArray must come after close.
	 */
	public static byte[] compressSamlRequest(String responseXML) throws IOException {
		@SuppressWarnings("deprecation")
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);
		deflaterOutputStream.write(responseXML.getBytes());
		deflaterOutputStream.close();
		byte[] output = byteArrayOutputStream.toByteArray();
		return output;
	}

	public static String encodeBase64(byte[] data) {
		@SuppressWarnings("deprecation")
		String encoded = Base64.encodeBytes(data, 9); // encode without line breaks
		return encoded;
	}

	/**
	 * Returns 40 lowercase letters. Each of the 20 random bytes is split into two 4-bit halves,
	 * and each half is mapped to one of the letters a to p. The ID therefore never starts with a
	 * digit.
	 */
	public static String createID() {
		byte[] bytes = new byte[20]; // 160 bits
		new Random().nextBytes(bytes);
		
		char[] charMapping = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', };
		char[] chars = new char[40];
		
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift handles negative bytes. For example, 0xF0 is -16, which
			// shifts to -1 and masks to 15, giving 'p'. A byte of 0x3C gives 'd' and then 'm'.
			int left = (bytes[i] >> 4) & 0x0f;
			int right = bytes[i] & 0x0f;
			chars[i * 2] = charMapping[left];
			chars[i * 2 + 1] = charMapping[right];
		}
		
		return String.valueOf(chars);
	}	

}
