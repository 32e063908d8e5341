/*
 * Builds SAML 2.0 authentication requests for one identity provider and turns its responses into
 * user data. createSAMLAuthenticationRequest produces the request XML. buildRedirectToIdPurl sends
 * it deflated in a query string, and buildPOSTtoIdPFormHtml sends it uncompressed in a
 * self-submitting form. processSAMLResponse checks signatures and validity dates, then maps the
 * first assertion's NameID and attributes to a userid, name, email and groups. All of this reads
 * only the immutable configuration fixed in the constructor, so one instance can be shared across
 * requests.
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

/**
 * Every field is final and set once by the constructor; no method changes instance state after
 * construction.
 */
public class SingleIdpSAMLProcessor {

	private final String useridAttribute;
	private final String idpUrl;
	private final String emailAttribute;
	private final String fullNameAttribute;
	private final String groupAttribute;
	private final String issuerIdP;
	private final String consumerURL;
	/**
	 * Name of the request parameter that carries the caller's original URL back from the IdP as
	 * relay state.
	 */
	private final String relayStateParameterName;

	/**
	 * Null when no certificate was configured; signature checks then run only the profile
	 * validator and never a cryptographic check.
	 */
	private final SignatureValidator idpSignatureValidator;
	private final boolean omitRequestedAuthnContext;
	private final String useridTransformationRegex;
	private final String useridTransformationReplacement;
	/**
	 * Seed list for every user's groups; processSAMLResponse copies it and then appends IdP groups
	 * not already present.
	 */
	private final List<String> defaultGroups;

	/**
	 * These three flags are not read here; they are handed unchanged to every SAMLResponseContent
	 * this class builds.
	 */
	private final boolean updateUser;
	private final boolean removeFromGroups;
	private final boolean updateExisting;
	



	private static final Logger logger = LoggerFactory
			.getLogger(SingleIdpSAMLProcessor.class);;


	



	/**
	 * The certificate is the only argument that is processed; all other arguments are stored as
	 * given.
	 */
	public SingleIdpSAMLProcessor(String idpUrl, String issuerIdP, String useridAttribute, String emailAttribute, String fullNameAttribute, String groupAttribute, String consumerURL,
			String relayStateParameterName, String base64encodedCertificate, boolean omitRequestedAuthnContext, String useridTransformationRegex, String useridTransformationReplacement, List<String> defaultGroups, boolean updateUser, boolean removeFromGroups, boolean updateExisting) throws CertificateException {
		super();
		this.idpUrl = idpUrl;
		this.issuerIdP = issuerIdP;
		this.consumerURL = consumerURL;
		this.relayStateParameterName = relayStateParameterName;
		this.omitRequestedAuthnContext = omitRequestedAuthnContext;
		this.useridTransformationRegex = useridTransformationRegex;
		this.useridTransformationReplacement = useridTransformationReplacement;
		this.useridAttribute = useridAttribute;
		this.fullNameAttribute = fullNameAttribute;
		this.emailAttribute = emailAttribute;
		this.groupAttribute = groupAttribute;
		this.defaultGroups = defaultGroups;
		this.updateUser = updateUser;
		this.removeFromGroups = removeFromGroups;
		this.updateExisting = updateExisting;
		
		// A null or blank certificate disables verification instead of failing, so construction
		// still succeeds.
		if (base64encodedCertificate == null || base64encodedCertificate.trim().isEmpty()) {
			idpSignatureValidator = null;
			logger.warn("No certificate specified for Idp {}. Responses from this IdP will not be validated!", issuerIdP);
		} else {
	        BasicX509Credential publicCredential = new BasicX509Credential();
	        Collection<X509Certificate> certificates = X509Util.decodeCertificate(base64encodedCertificate.getBytes());

    		// Only the first certificate decoded from the string is used; any others are ignored.
    		X509Certificate idpCertificate = certificates.iterator().next();

    		PublicKey pk = idpCertificate.getPublicKey();
    		
    		publicCredential.setPublicKey(pk);
    		
    		idpSignatureValidator = new SignatureValidator(publicCredential);
		}

		
	}

	
	/**
	 * Creates the SAML Authentication Request
	 * 
	 * @return The generated SAML request XML, ready to be sent
	 * @throws SAMLProcessorException
	 */
	
	public String createSAMLAuthenticationRequest() throws SAMLProcessorException {

		logger.debug("Building request message...");
		IssuerBuilder issuerBuilder = new IssuerBuilder();
		Issuer issuer = issuerBuilder.buildObject(
				"urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "samlp");
		// The consumer URL doubles as this service provider's issuer name, so the IdP identifies
		// the caller by that URL.
		issuer.setValue(consumerURL);

		DateTime issueInstant = new DateTime();

		AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
		AuthnRequest authRequest = authRequestBuilder.buildObject(
				"urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest",
				"samlp");
		authRequest.setVersion(SAMLVersion.VERSION_20);
		authRequest.setIssueInstant(issueInstant);
		authRequest.setAssertionConsumerServiceURL(this.consumerURL);
		authRequest.setDestination(this.idpUrl);
		authRequest.setIssuer(issuer);

		// Unless omitted, the request asks for at least password-class authentication (comparison
		// MINIMUM), which allows the IdP to use an equal or stronger method.
		if (!this.omitRequestedAuthnContext) {
			// Generated AuthnContextClassRef
			AuthnContextClassRefBuilder authnContextClassRefBuilder = new AuthnContextClassRefBuilder();
			AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder
					.buildObject("urn:oasis:names:tc:SAML:2.0:assertion",
							"AuthnContextClassRef", "saml");
			authnContextClassRef
					.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

			// Generate RequestedAuthnContext
			RequestedAuthnContextBuilder requestedAuthnContextBuilder = new RequestedAuthnContextBuilder();
			RequestedAuthnContext requestedAuthnContext = requestedAuthnContextBuilder
					.buildObject();
			requestedAuthnContext
					.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
			requestedAuthnContext.getAuthnContextClassRefs().add(
					authnContextClassRef);
			authRequest.setRequestedAuthnContext(requestedAuthnContext);
		}

		// The ID must be set before marshalling, because the marshaller builds the DOM from the
		// object's current state.
		authRequest.setID(createID());
		Marshaller marshaller = Configuration.getMarshallerFactory()
				.getMarshaller(authRequest);

		try {
			// Marshalling creates the DOM that is both logged and serialized below; a
			// MarshallingException becomes a SAMLProcessorException.
			Element authDOM = marshaller.marshall(authRequest);

			if (logger.isDebugEnabled()) {
				logger.debug(SAMLProcessor
						.elementToString(authRequest
								.getDOM()));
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
	 * Checks NotBefore and NotOnOrAfter of the assertion's Conditions and SubjectConfirmationData.
	 */
	private void validateResponseDates(Assertion assertion) throws SAMLProcessorException {
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			validateDates(conditions.getNotBefore(), conditions.getNotOnOrAfter());
		}
		// Each SubjectConfirmationData window is checked separately, so one expired confirmation
		// rejects the whole assertion.
		if (assertion.getSubject() != null) {
			for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
				SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
				if (subjectConfirmationData != null) {
					validateDates(subjectConfirmationData.getNotBefore(), subjectConfirmationData.getNotOnOrAfter());
				}
			}
		}
	}

	private void validateDates(DateTime notBefore, DateTime notOnOrAfter) throws SAMLProcessorException {
		DateTime now = new DateTime();
		// Example: with NotBefore at 10:00 and a clock reading 09:59, the assertion is rejected as
		// not yet valid.
		if (notBefore != null && now.isBefore(notBefore)) {
			throw new SAMLProcessorException("SAMLResponse with NotBefore " + notBefore + " is not valid yet");
		}
		// The end bound is exclusive: with NotOnOrAfter at 10:05 and the clock at exactly 10:05,
		// isBefore is false and the assertion counts as expired.
		if (notOnOrAfter != null && !now.isBefore(notOnOrAfter)) {
			throw new SAMLProcessorException("SAMLResponse with NotOnOrAfter " + notOnOrAfter + " is expired");
		}
	}

	/**
	 * Process the SAML Response
	 * 
	 * @return
	 * 		The content extracted from the response
	 * @throws SAMLProcessorException
	 */
	public SAMLResponseContent  processSAMLResponse(Response response ) throws SAMLProcessorException {
		// Created before the try block so the empty map can be passed along in the no-assertion
		// result.
		Map<String, List<String>> attributeMap = new HashMap<>();

		// The outer catch wraps every exception, including SAMLProcessorExceptions thrown inside
		// this block, in a new SAMLProcessorException.
		try {
			SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();

			// Validate the overall response
			boolean responseHasValidSignature = false;

			// The Response signature counts as valid only if it passes the profile check and also
			// verifies against the configured key; without a key it never counts as valid.
			Signature responseSignature = response.getSignature();

			if(responseSignature == null ) {
				responseHasValidSignature = false;
			} else {
				try {
					signatureProfileValidator.validate(responseSignature);

					if (this.idpSignatureValidator != null) {
						this.idpSignatureValidator.validate(responseSignature);
						responseHasValidSignature = true;
					}
				} catch (ValidationException e) {
					logger.warn("Response signature validation failed", e);
					responseHasValidSignature = false;
				}
			}

			List<Assertion> assertions = response.getAssertions();

			// A response without assertions is not an exception: it yields an unsuccessful result
			// with no userid and the reason text.
			if(assertions == null || assertions.size() == 0 ) {
				logger.warn("Response contains no assertion");
				return new SAMLResponseContent(false, null, "Response contains no assertion", attributeMap, this.updateUser, this.removeFromGroups, this.updateExisting);

			} else {
				// Only the first assertion is evaluated; any further assertions are ignored.
				Assertion assertion = response.getAssertions().get(0);
				validateResponseDates(assertion);
				Signature assertionSignature = assertion.getSignature();
				// With an unsigned assertion, the outcome depends on the key and the Response: no
				// key means the assertion is accepted, and a key with a verified Response also
				// means it is accepted. A key with an unverified Response throws.
				if (assertionSignature == null) {
					if (this.idpSignatureValidator == null) {
						// No validator, just trust the response
						logger.warn("The assertion contains no signature, but validation is disabled, so we just trust the response.");
					} else if (!responseHasValidSignature) {
						// there is a validator, but the response was not
						// signed => bail
						throw new SAMLProcessorException("Neither Response nor Assertion contains a valid signature");
					}
				} else {
					try {
						signatureProfileValidator
						.validate(assertionSignature);

						if (this.idpSignatureValidator != null) {
							this.idpSignatureValidator.validate(assertionSignature);
							logger.debug("Assertion Signature validation was successful.");
						} else
							logger.warn("Signature validation is disabled, just trusting the response.");
					} catch (ValidationException e) {
						// A signed assertion that fails is still accepted when the Response
						// signature verified; otherwise processing stops with an exception.
						if (responseHasValidSignature)
							logger.warn(
									"Assertion signature validation failed, but we have a valid singature on the Response, so we trust this",
									e);
						else
							throw new SAMLProcessorException("Assertion signature validation failed", e);
					}
				}

				String userid;

				String reason = null;

				String nameid;

				// Any missing link in Subject, NameID or value lands here; nameid becomes null and
				// the reason is recorded, but processing continues.
				try {
					nameid = assertion.getSubject().getNameID().getValue();
				} catch(NullPointerException e) {
					nameid = null;
					logger.warn("Assertion contains no Subject with a NameID value");
					reason = "Assertion contains no Subject with a NameID value";
				}

				// Build Attribute Map
				for (AttributeStatement attributeStatement: assertion.getAttributeStatements() ) {
					for (Attribute attribute: attributeStatement.getAttributes()) {
						String name = attribute.getName();
						List<String> values = new ArrayList<>();
						for(XMLObject attValueObject: attribute.getAttributeValues() ){
							// Each value is read as the plain text content of its DOM element, so
							// nested markup is flattened into one string.
							String value = attValueObject.getDOM().getTextContent();
							values.add(value);
						}
						// When two attributes share a name, the later one replaces the earlier
						// one's values in the map.
						attributeMap.put(name, values);
					}

				}

				// A configured userid attribute takes priority over NameID; only its first value
				// is used, and if it is missing or empty the reason is overwritten and the userid
				// is null.
				if (this.useridAttribute != null && !this.useridAttribute.trim().isEmpty()) {
					// Userid is taken from the specified attribute
					List<String> attrValues = attributeMap.get(this.useridAttribute);
					if (attrValues == null || attrValues.isEmpty()) {
						logger.error("No userid value in attribute {}", this.useridAttribute);
						reason =  "No userid value in attribute "+this.useridAttribute;
						userid = null;
					} else
						userid = attrValues.get(0);
				} else
					// Userid is taken from the NameID element of the 
					// the SAML assertion
					userid = nameid;

				// Example: regex "@.*" with replacement "" turns "jdoe@example" into "jdoe";
				// transformUserid applies the same rule on its own.
				if (userid != null && this.useridTransformationRegex != null && !this.useridTransformationRegex.isEmpty()) {
					userid = userid.replaceAll(this.useridTransformationRegex, this.useridTransformationReplacement);
				}

				String fullName = null;
				String emailAddress = null;

				// The default groups come first, in their configured order, ahead of any groups
				// supplied by the IdP.
				List<String> groups = new ArrayList<>(this.defaultGroups.size());

				groups.addAll(this.defaultGroups);


				if (this.fullNameAttribute != null) {
					List<String> valueList = attributeMap.get(this.fullNameAttribute);
					if (valueList != null && !valueList.isEmpty()) {
						fullName = valueList.get(0);
					}
				}

				if (this.emailAttribute != null) {
					List<String> valueList = attributeMap.get(this.emailAttribute);
					if (valueList != null && !valueList.isEmpty()) {
						emailAddress = valueList.get(0);
					}
				}

				// IdP groups already in the list, whether defaults or repeats, are skipped, so
				// each group name appears only once.
				if (this.groupAttribute != null) {
					List<String> valueList = attributeMap.get(this.groupAttribute);
					if (valueList != null)
						for(String value: valueList) {
							if (!groups.contains(value))
								groups.add(value);
						}
				}

				// Success means only that a userid was found; fullName and emailAddress may still
				// be null.
				return new SAMLResponseContent(
						userid != null, userid, reason, fullName, emailAddress, groups, 
						attributeMap, this.updateUser, this.removeFromGroups, this.updateExisting);
			}
		} catch (Exception e) {
			// Convert all exceptions to SAMLProcessorExceptions
			throw new SAMLProcessorException(e);
		}
	}

	/**
	 * Builds the URL to access the IDP
	 * 
	 * @param request
	 * @param originalUrl
	 * @return
	 * @throws SAMLProcessorException
	 */
	public String buildRedirectToIdPurl(HttpServletRequest request, String originalUrl) throws SAMLProcessorException {

		try {
			String requestXML = createSAMLAuthenticationRequest();

			byte[] compressedRequest = compressSamlRequest(requestXML);
			String base64EncodedRequest = encodeBase64(compressedRequest);
			// The request is first deflated, then Base64-encoded, then URL-encoded, which matches
			// the redirect binding's query-string encoding of SAMLRequest.
			String urlEncodedRequestMessage = URLEncoder.encode(base64EncodedRequest, "ISO-8859-1");
			String urlEncodedOriginalUrl = URLEncoder.encode(originalUrl, "ISO-8859-1");

			String paramIndicator = "?";

			// Example: when the IdP URL already contains "?x=1", the SAML parameters are appended
			// with "&" so the existing query is kept.
			if (this.idpUrl.contains("?"))
				paramIndicator = "&";

			// The relay state parameter is always appended here, unlike the POST form, which adds
			// it only when a parameter name is configured.
			String retMessage = this.idpUrl+paramIndicator+"SAMLRequest="+urlEncodedRequestMessage+"&"+this.relayStateParameterName+"="+urlEncodedOriginalUrl;

			return retMessage;
		} catch (IOException e) {
			throw new SAMLProcessorException(e);
		}
	}
	
	/**
	 * Makes an automatically submitting form with javascript
	 * 
	 * @param originalUrl
	 * @return
	 * @throws SAMLProcessorException
	 */
	public String buildPOSTtoIdPFormHtml(String originalUrl) throws SAMLProcessorException {

		try {
			String request = createSAMLAuthenticationRequest();
			// The POST form carries the request Base64-encoded but not deflated, unlike the
			// redirect URL.
			String encodedRequest =  encodeBase64(request.getBytes());
			StringBuffer retBuffer = new StringBuffer();

			logger.debug("Creating HTML Form for IdP redirect");

			retBuffer.append("<body>");
			retBuffer.append("<p>Please wait, we're redirecting you...</p>");
			retBuffer.append("<form method=\"POST\" enctype=\"application/x-www-form-urlencoded\" action=\"");
			retBuffer.append(this.idpUrl);
			retBuffer.append("\"/>");

			retBuffer.append("<input type=\"HIDDEN\" name=\"SAMLRequest\" value=\"");
			retBuffer.append(encodedRequest);
			retBuffer.append("\"/>");

			// The relay state field is written only when a parameter name is configured; the
			// original URL is HTML-escaped so quotes or angle brackets stay inside the attribute.
			if (this.relayStateParameterName != null && this.relayStateParameterName.length() > 0) {
				retBuffer.append("<input type=\"HIDDEN\" name=\"");
				retBuffer.append(this.relayStateParameterName);
				retBuffer.append("\" value=\"");
				// Escape the URL so it cannot break out of the attribute value
				retBuffer.append(originalUrl == null ? null : originalUrl.replace("&", "&amp;").replace("\"", "&quot;")
						.replace("<", "&lt;").replace(">", "&gt;"));
				// Closes the relay state input element; the form is then submitted by the onload
				// script below.
				retBuffer.append("\"></input>");
			}

			retBuffer.append("</form>");
			// The script submits the first form on the page once the page loads, so the browser
			// posts the request without user action.
			retBuffer.append("<script type=\"text/javascript\">window.onload = function () { document.forms[0].submit(); }</script>");
			retBuffer.append("</body>");

			return retBuffer.toString();
		} catch (Exception e) {
			throw new SAMLProcessorException(e);
		}
	}
	
	/**
	 * Applies the configured userid regex by itself; a null regex or replacement is read as an
	 * empty string.
	 */
	public String transformUserid(String userid) {
		String regex = this.useridTransformationRegex == null ? "" :  this.useridTransformationRegex;
		String replacement = this.useridTransformationReplacement == null? "": this.useridTransformationReplacement;
		
		// An empty regex means no transformation, and the userid is returned exactly as given.
		if (regex.isEmpty()) {
			logger.debug("Transformation regex is empty, retuning {}", userid);
			return userid;
		}
		
		// replaceAll replaces every match; for example, regex "\\." with replacement "_" turns
		// "a.b.c" into "a_b_c".
		String transformed = userid.replaceAll(regex, replacement);
		
		logger.debug("Transformed userid {} to {} using regex {} and replacement {}", userid, transformed, regex, replacement);
		
		return transformed;
	}

	/**
	 * Raw deflate output with no zlib header or checksum is what the redirect binding expects
	 * before Base64 encoding.
	 */
	public static byte[] compressSamlRequest(String responseXML) throws IOException {
		// Need to use RFC 1951 raw deflate format
		Deflater deflater = new Deflater(8, true);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater);

		deflaterOutputStream.write(responseXML.getBytes());
		// close() flushes and finishes the deflate stream; reading the byte array earlier would
		// return incomplete output.
		deflaterOutputStream.close();

		byte[] output = byteArrayOutputStream.toByteArray();

		return output;
	}

	public static String encodeBase64(byte[] data) {
		String encoded = Base64.encodeBytes(data, 9);

		return encoded;
	}

	/**
	 * Builds a 40-character ID from 20 random bytes, using only the letters a to p, so the ID
	 * always starts with a letter.
	 */
	public static String createID() {
		byte bytes[] = new byte[20];
		new Random().nextBytes(bytes);
		char[] charMapping = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
				'j', 'k', 'l', 'm', 'n', 'o', 'p' };
		char chars[] = new char[40];
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xf after the shift keeps indexes in 0 to 15 even for negative bytes:
			// byte 0xFC (-4) gives left 15 ('p') and right 12 ('m').
			int left = (bytes[i] >> 4) & 0xf;
			int right = bytes[i] & 0xf;
			chars[i * 2] = charMapping[left];
			chars[i * 2 + 1] = charMapping[right];
		}
		return String.valueOf(chars);
	}

}
