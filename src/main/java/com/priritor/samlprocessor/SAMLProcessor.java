/*
 * Acts as a SAML 2.0 service-provider helper on top of OpenSAML. It builds AuthnRequest messages
 * and sends them either as an HTML form that submits itself by POST, or as a redirect URL that is
 * deflated, Base64-encoded and URL-encoded. It parses and checks the returned Response to pull out
 * the subject's NameID, and it generates SP metadata XML. The constructor must run first because
 * it bootstraps OpenSAML, whose global builder, marshaller and unmarshaller factories the other
 * methods use. The certificate passed to setIdpCertificate is kept as instance state, and the
 * signatureValidator built from it decides whether signatures are checked cryptographically while
 * a response is processed.
 */
package com.priritor.samlprocessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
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
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509Util;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Instances hold mutable certificate state, so response processing always uses whatever validator
 * the most recent setIdpCertificate call left behind; before any such call the validator is null.
 */
public class SAMLProcessor {
	
	
	/** Class logger. */
    private static final Logger logger = LoggerFactory.getLogger(SAMLProcessor.class);

	
	/**
	 * Validator for SAML signatures, built from the IdP certificate.<p>
	 * Signature validation is disabled if this is null.
	 */
	protected SignatureValidator signatureValidator;
	
	/**
	 * Base64 encoded representation of the certificate.
	 */
	private String base64encodedCertificate;
	
	/**
	 * If signature validation is enabled, this is the decoded certificate
	 */
	private X509Certificate idpCertificate;
	
	

	
	
	/**
	 * Constructor<p>
	 * Bootstraps OpenSAML
	 * 
	 * @see {@link #setIdpCertificate(String)}
	 */
	public SAMLProcessor() throws SAMLProcessorException {
				
		/* Bootstrap OpenSAML */
		try {
			// Fills OpenSAML's global Configuration with its builders, marshallers and
			// unmarshallers; the Configuration lookups in the later methods depend on this having
			// run.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			throw new SAMLProcessorException("Bootstrapping OpenSAML failed", e);
		}	
		
	}
	
	
	/**
	 * Sets the idp certificate that is used for signature validation of SAML Response messages.<p>
	 * 
	 * @param base64encodedCert The certificate, base64 encoded, or null to disable signature validation.
	 * 
	 * @throws SAMLProcessorException
	 */
	public void setIdpCertificate(String base64encodedCert) throws SAMLProcessorException{
		// An empty string is treated like null, so passing "" also turns off cryptographic
		// signature checks.
		if (base64encodedCert == null || base64encodedCert.isEmpty()){
			base64encodedCert = null;
		}
		
		/* Check if the certificate has changed since the last call */
		if (base64encodedCertificate == null && base64encodedCert == null)
			return;
		if (base64encodedCertificate != null && base64encodedCert == null && base64encodedCertificate.equals(base64encodedCert)){
			logger.debug("base64encodedCertificate has not changed, nothing to do.");
			return;
		}
		
		
		/* No certificate, so stop validating */
		if (base64encodedCert == null){
			// All three fields are cleared together so that getIdpCertificate returns null and
			// processSAMLResponseMessage stops checking signatures against a key.
			logger.debug("base64encodedCertificate is set to null, removing certificate validation"); 
			signatureValidator = null;
			base64encodedCertificate = null;
			idpCertificate = null;
			return;
		}
		
		/* Certificate has changed since last call, re-create the validator */
		if (base64encodedCertificate == null || !base64encodedCertificate.equals(base64encodedCert)) {
			logger.debug("Re-creating the signature validator with new certificate.");
			base64encodedCertificate = base64encodedCert;
			if (base64encodedCert == null || base64encodedCert.trim().length() == 0){
				logger.warn("No certificate specified, disabling SAML response signature validation.");
				signatureValidator = null;
				base64encodedCertificate = null;
				idpCertificate = null;
				return;
			}
			
			try{
				/* Use new certificate */
				BasicX509Credential publicCredential = new BasicX509Credential();
				// X509Util decodes the certificate bytes, and only the first certificate in the
				// resulting collection is used.
				Collection<X509Certificate> certificates = X509Util.decodeCertificate(base64encodedCert.getBytes());
				idpCertificate = certificates.iterator().next();
				PublicKey pk = idpCertificate.getPublicKey();
				publicCredential.setPublicKey(pk);
				// The validator is built from the public key alone, so signatures are checked
				// against that key without any certificate chain evaluation.
				signatureValidator = new SignatureValidator(publicCredential);
			} catch (CertificateException e){
				throw new SAMLProcessorException("Decoding the certificate failed.", e);
			}
		}
	}
	
	
	/**
	 * Builds an unsigned AuthnRequest and returns it as serialized XML. consumerUrl serves as both
	 * the Issuer value and the AssertionConsumerServiceURL, and idpUrl becomes the Destination.
	 * The ID is fresh and random on each call, and the IssueInstant is the current time.
	 * Marshalling failures are wrapped in SAMLProcessorException.
	 */
	public String createSAMLAuthenticationRequest(String consumerUrl, String idpUrl, boolean omitRequestedAuthnContext) throws SAMLProcessorException{
		
		logger.debug("Building request message...");
		
		IssuerBuilder issuerBuilder = new IssuerBuilder();
		// The Issuer element lives in the SAML assertion namespace; the third argument only sets
		// the prefix used when the element is serialized.
		Issuer issuer = issuerBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer", "samlp");
		issuer.setValue(consumerUrl);
		
		DateTime issueInstant = new DateTime();
		
		AuthnRequestBuilder authRequestBuilder = new AuthnRequestBuilder();
		AuthnRequest authRequest = authRequestBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest", "samlp");
		authRequest.setVersion(SAMLVersion.VERSION_20);
		authRequest.setIssueInstant(issueInstant);
		authRequest.setAssertionConsumerServiceURL(consumerUrl);
		authRequest.setDestination(idpUrl);
		authRequest.setIssuer(issuer);
		
		
    	// When this block is omitted the IdP may choose any authentication method. Otherwise
    	// MINIMUM with the Password class asks for Password or something stronger.
    	if (!omitRequestedAuthnContext){
			/* Ask the IdP for at least password authentication */
			AuthnContextClassRefBuilder authnContextClassRefBuilder = new AuthnContextClassRefBuilder();
			AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder.buildObject("urn:oasis:names:tc:SAML:2.0:assertion", "AuthnContextClassRef","saml");
			authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");
			
			RequestedAuthnContextBuilder requestedAuthnContextBuilder = new RequestedAuthnContextBuilder();
			RequestedAuthnContext requestedAuthnContext = requestedAuthnContextBuilder.buildObject();
			requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
			requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef); 
			
			authRequest.setRequestedAuthnContext(requestedAuthnContext);
    	}
		
		/* Create Random ID */
		authRequest.setID(createID());
		
		/* Marshal the message */
		Marshaller marshaller = Configuration.getMarshallerFactory().getMarshaller(authRequest);
		String responseXML;
		try {
			// marshall builds the DOM and caches it on authRequest, which is why
			// authRequest.getDOM() in the logging call below returns this same element.
			Element authDOM = marshaller.marshall(authRequest);
			
			
			/* For logging purposes, write it to a string first */
			logMessage("Request", authRequest.getDOM());
			
			/* Then convert it to plain old String */
			StringWriter rspWrt = new StringWriter();
			// XMLHelper serializes the element into the StringWriter.
			XMLHelper.writeNode(authDOM, rspWrt);
			responseXML = rspWrt.toString();
			
		} catch (MarshallingException e) {
			throw new SAMLProcessorException(e);
		} 
		
		return responseXML;	
	}
	
	
	/**
	 * Produces raw DEFLATE output at level 8. The true argument leaves out the zlib header and
	 * checksum, which is the form the SAML HTTP-Redirect binding expects. The string is turned
	 * into bytes with the platform default charset.
	 */
	public byte [] compressSamlRequest(String responseXML) throws IOException{
		Deflater deflater = new Deflater(8, true);  
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out, deflater);
		deflaterOut.write(responseXML.getBytes());
        // close() finishes the compressed stream; reading out before this point would give
        // truncated data.
        deflaterOut.close();
        
        byte [] output = out.toByteArray();
        
        return output;
	}
	
	/**
	 * Used for both the uncompressed POST payload and the deflated redirect payload.
	 */
	public String encodeBase64(byte [] data){
		/* Encode without line breaks */
		String encoded = Base64.encodeBytes(data, 9);
        
        return encoded;

	}
	
	/**
	 * Implements the HTTP-POST binding. It returns an HTML body whose form carries the Base64
	 * request in SAMLRequest and, when a relay-state parameter name is given, the escaped
	 * originalUrl. An inline script submits the form on load. Every exception, including runtime
	 * ones, is wrapped in SAMLProcessorException.
	 */
	public String buildPOSTtoIdPFormHtml(String consumerUrl, String relayStateParameterName, String originalUrl, String idpUrl, boolean omitRequestedAuthnContext) throws SAMLProcessorException {
		
		try {
	
			String request = createSAMLAuthenticationRequest(consumerUrl, idpUrl, omitRequestedAuthnContext);
			// The POST binding carries the plain XML in Base64 without compression, unlike
			// buildRedirectToIdPurl.
			String encodedRequest = encodeBase64(request.getBytes());
			
			// Now the HTML...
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
				
				//if original url is specified, attach it as a parameter...
				if (relayStateParameterName != null && relayStateParameterName.length() > 0){
					retBuffer.append("<input type=\"HIDDEN\" name=\"");
					retBuffer.append(relayStateParameterName);
					retBuffer.append("\" value=\"");
					// escapeHtmlAttribute returns null for a null originalUrl, and
					// StringBuffer.append(null) writes the text "null", so the field would then
					// read value="null".
					retBuffer.append(escapeHtmlAttribute(originalUrl));
					retBuffer.append("\"></input>");
				}
				
				retBuffer.append("</form>");
				
				// document.forms[0] depends on this being the first form in the page that receives
				// the HTML.
				retBuffer.append("<script type=\"text/javascript\">window.onload = function () { document.forms[0].submit(); }</script>");
			
			retBuffer.append("</body>");
			
			return retBuffer.toString();
			
		} catch (Exception e) {
			throw new SAMLProcessorException(e);
		}
	}
	
	
	
	/**
	 * Implements the HTTP-Redirect binding. The request XML is deflated, Base64-encoded and then
	 * URL-encoded into a SAMLRequest query parameter on idpUrl, and the relay-state parameter is
	 * appended when a name is given. IOExceptions are wrapped in SAMLProcessorException.
	 */
	public String buildRedirectToIdPurl(HttpServletRequest request, String consumerUrl, String relayStateParameterName, String originalUrl, String idpUrl, boolean omitRequestedAuthnContext) throws SAMLProcessorException{
		try {
		
			String requestXML = createSAMLAuthenticationRequest(consumerUrl, idpUrl, omitRequestedAuthnContext);
	        byte [] compressedRequest = compressSamlRequest(requestXML);
	        String base64EncodedRequest = encodeBase64(compressedRequest);
	               
	        
	        // URL encoding is needed because Base64 output contains '+', '/' and '='; for example
	        // '+' becomes "%2B". Base64 is plain ASCII, so the charset choice makes no difference
	        // to the result.
	        String urlEncodedRequestMessage = URLEncoder.encode(base64EncodedRequest, "ISO-8859-1");
	        // originalUrl is encoded even when no relay-state parameter is added, so it must be
	        // non-null here; URLEncoder throws NullPointerException for null.
	        String urlEncodedOriginalUrl = URLEncoder.encode(originalUrl, "ISO-8859-1");
	        
	        String paramIndicator = "?";
	        // For example, "sso?x=1" gives "sso?x=1&SAMLRequest=...", while "sso" gives
	        // "sso?SAMLRequest=...".
	        if (idpUrl.contains("?")){
	        	//apparently we're already using a parameter...
	        	paramIndicator = "&";
	        }
	        String retMessage = idpUrl + paramIndicator + "SAMLRequest=" + urlEncodedRequestMessage;
	        
	        if (relayStateParameterName != null && relayStateParameterName.length() > 0){
	        	retMessage += "&" + relayStateParameterName + "=" + urlEncodedOriginalUrl;
	        }
		        
            return retMessage;
            
		} catch (IOException e) {
			throw new SAMLProcessorException(e);
		} 
	}
	
	
	public String processSAMLResponseMessage(String responseMessage) throws SAMLProcessorException{
		// Defaults to Base64 input, which is how the HTTP-POST binding delivers SAMLResponse.
		return processSAMLResponseMessage(responseMessage, true);
	}
	
	/**
	 * Process a SAML Response Message.<p>
	 * Returns the userID found in the SAML Response.
	 * 
	 * @param responseMessage The SAML Response message, Base64 encoded or as plain XML.
	 * @param isBase64 Whether the message is Base64 encoded.
	 * @return The user ID found in the SAML Response
	 * @throws SAMLProcessorException If processing the SAML response message fails.
	 */
	public String processSAMLResponseMessage(String responseMessage, boolean isBase64) throws SAMLProcessorException{
		
		XMLObject responseXmlObj = null;
		
		try {
			
			/* Setup Document Builder */
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required so that OpenSAML can find the unmarshaller by the
            // root element's qualified name.
            documentBuilderFactory.setNamespaceAware(true);
            // Any document that contains a DOCTYPE is rejected during parsing with a SAXException,
            // so no DTD or external entity is ever processed.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
			
			InputStream is;
			if (isBase64){
				byte [] decodedBytes = Base64.decode(responseMessage);
				// Decoding and re-encoding both use the platform default charset.
				String decodedResponseMessage = new String(decodedBytes);
				is = new ByteArrayInputStream(decodedResponseMessage.getBytes());
			} else {
				is = IOUtils.toInputStream(responseMessage);
			}
			
			Document document = docBuilder.parse(is);
			Element element = document.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			// The unmarshaller is chosen by the qualified name of the root element.
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			
			responseXmlObj = unmarshaller.unmarshall(element);
			
			if (responseXmlObj == null){
				logger.warn("Response is null, returning null");
				return null;
			}
			
			/* Log the message if needed */
			logMessage("Response", responseXmlObj.getDOM());
			
			// A root element of any type other than Response makes this cast throw
			// ClassCastException, which propagates without being wrapped.
			Response response = (Response)responseXmlObj;
			SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();
			

			/* Signature check on the response */
			boolean responseHasValidSignature = false;
			Signature responseSignature = response.getSignature();
			if (responseSignature == null){
				responseHasValidSignature = false;
			} else {
				try {
					// The profile validator checks only the signature's structure against the SAML
					// signature profile, not its value against any key.
					signatureProfileValidator.validate(responseSignature);
					if (signatureValidator != null){
						signatureValidator.validate(responseSignature);
						responseHasValidSignature = true;
					}
				} catch (ValidationException e) {
					logger.warn("Response signature validation failed", e);
					responseHasValidSignature = false;
				}
			}

			
			/* Now check the assertions */
			List<Assertion> assertions = response.getAssertions();
			if (assertions == null || assertions.size() <= 0){
				/* No exception here, to avoid logging a stacktrace */
				logger.warn("Response contains no assertion, returning null");
				// A response with no assertions yields null instead of an exception.
				return null;
			}
			
			// TODO: Only the first assertion is used. We should add a check for multiple assertions?
			Assertion assertion = response.getAssertions().get(0);
			// Dates are checked before any signature, so an expired or not-yet-valid assertion
			// throws whether or not it is signed.
			validateResponseDates(assertion);
			// Accepted cases: an unsigned assertion is accepted if no validator is configured, or
			// if the Response signature was valid. A signed assertion is accepted if it passes
			// both checks, or if it fails but the Response signature was valid. Every other
			// combination throws.
			Signature assertionSignature = assertion.getSignature();
			if (assertionSignature == null){
				if (signatureValidator == null){
					logger.warn("The assertion contains no signature, but validation is disabled, so we just trust the response.");
				} else if (!responseHasValidSignature){
					throw new SAMLProcessorException("Neither Response nor Assertion contains a valid signature");
				}
			} else { 
				/* Got a signature in the assertion */
				try {
					signatureProfileValidator.validate(assertionSignature);
					if (signatureValidator != null){
						signatureValidator.validate(assertionSignature);
						logger.debug("Assertion Signature validation was successful.");
					} else {
						logger.warn("Signature validation is disabled, just trusting the response.");
					}
				} catch (ValidationException e) {
					if (!responseHasValidSignature){
						throw new SAMLProcessorException("Assertion signature validation failed", e);
					} else {
						logger.warn("Assertion signature validation failed, but we have a valid singature on the Response, so we trust this", e);
					}
				}
			}

			
			try{
				// A missing Subject, NameID or value surfaces as a NullPointerException, which the
				// catch below turns into a null result.
				String subject = assertion.getSubject().getNameID().getValue();
				
				return subject;
			} catch (NullPointerException e){
				logger.warn("Assertion contains no Subject with a NameID value, returning null");
				return null;
			}
		} catch (ParserConfigurationException e) {
			throw new SAMLProcessorException(e);
		} catch (SAXException e) {
			throw new SAMLProcessorException(e);
		} catch (IOException e) {
			throw new SAMLProcessorException(e);
		} catch (UnmarshallingException e) {
			throw new SAMLProcessorException(e);
		}
	}
	
	
	/**
	 * Checks NotBefore and NotOnOrAfter of the assertion's Conditions and SubjectConfirmationData.
	 */
	private void validateResponseDates(Assertion assertion) throws SAMLProcessorException {
		// The Conditions bounds and the bounds of every SubjectConfirmationData are each checked,
		// and the first violation throws.
		Conditions conditions = assertion.getConditions();
		if (conditions != null) {
			validateDates(conditions.getNotBefore(), conditions.getNotOnOrAfter());
		}
		if (assertion.getSubject() != null) {
			for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
				SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
				if (subjectConfirmationData != null) {
					validateDates(subjectConfirmationData.getNotBefore(), subjectConfirmationData.getNotOnOrAfter());
				}
			}
		}
	}

	/**
	 * The window is [notBefore, notOnOrAfter) with no allowance for clock skew, and null bounds
	 * are skipped. For example, with NotOnOrAfter at 10:00:00, a check at exactly 10:00:00 counts
	 * as expired, while a check at exactly NotBefore passes.
	 */
	private void validateDates(DateTime notBefore, DateTime notOnOrAfter) throws SAMLProcessorException {
		DateTime now = new DateTime();
		if (notBefore != null && now.isBefore(notBefore)) {
			throw new SAMLProcessorException("SAMLResponse with NotBefore " + notBefore + " is not valid yet");
		}
		if (notOnOrAfter != null && !now.isBefore(notOnOrAfter)) {
			throw new SAMLProcessorException("SAMLResponse with NotOnOrAfter " + notOnOrAfter + " is expired");
		}
	}

	/**
	 * Generates Metadata for this consumer.
	 * @param consumerURL The URL of the consumer
	 * @return The Metadata for this consumer
	 * 
	 * @throws SAMLProcessorException
	 */
	public String generateMetadata(String consumerURL) throws SAMLProcessorException {
		// Builds an EntityDescriptor whose entityID is consumerURL. It holds one SPSSODescriptor
		// with one HTTP-POST consumer service at index 0 pointing at consumerURL, an unspecified
		// NameID format and the SAML 2.0 protocol. The result is marshalled into a new DOM and
		// serialized as indented text.
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		
		// Build the EntityDescriptor with its SPSSODescriptor
		EntityDescriptor spEntityDescriptor = (EntityDescriptor)builderFactory.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME).buildObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		spEntityDescriptor.setEntityID(consumerURL);
		
		SPSSODescriptor spSSODescriptor = (SPSSODescriptor) builderFactory.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME).buildObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		// This only tells the IdP that signed assertions are wanted; processSAMLResponseMessage
		// still accepts an unsigned assertion inside a validly signed Response.
		spSSODescriptor.setWantAssertionsSigned(true);
	
		AssertionConsumerService assertionConsumerService = 
	    		(AssertionConsumerService)builderFactory.
	    		getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME).
	    		buildObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
	    assertionConsumerService.setIndex(0);
	    assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
	    assertionConsumerService.setLocation(consumerURL);
	    spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);
	    
	    
	    NameIDFormat nameIDFormat = 
	    		(NameIDFormat)builderFactory.
	    		getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME).
	    		buildObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
	    nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
	    spSSODescriptor.getNameIDFormats().add(nameIDFormat);
	    
	    
	    spSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
	     

		spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);
		
		// Now the XML
		try {
			
			DocumentBuilderFactory factory =
	            DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder;
	        
			builder = factory.newDocumentBuilder();
		
	        Document document = builder.newDocument();
	        Marshaller out =
	            Configuration.getMarshallerFactory().getMarshaller(spEntityDescriptor);
	        // Marshalling into the empty document makes the EntityDescriptor its root element.
	        out.marshall(spEntityDescriptor, document);
	        
	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer t = tf.newTransformer();
	        t.setOutputProperty(OutputKeys.INDENT, "yes");
	        // This property belongs to the xml.apache.org output namespace; transformers that do
	        // not recognise it may ignore it.
	        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	        
	        StringWriter stringWriter = new StringWriter();
	        StreamResult streamResult = new StreamResult(stringWriter);
	        DOMSource source = new DOMSource(document);
	        t.transform(source, streamResult);
	        stringWriter.close(); 
	        
	        String resultString = stringWriter.toString();
	        
	        logger.debug(resultString);
	        
	        return resultString;
	        
		} catch (Exception e) {
			// Builder, parser, marshalling and transformer failures all end up here as a single
			// wrapped exception.
			throw new SAMLProcessorException("Error generating Metadata", e);
		} 
			
	}
	
	
	/**
	 * Returns the configured IdP Certificate (or null if not set)
	 * @return the IdP certificate, or null
	 */
	public X509Certificate getIdpCertificate(){
		return this.idpCertificate;
	}
	
	
    /**
     * Returns 40 characters, two per random byte, each four-bit half mapped onto 'a' through 'p'.
     * For example, byte 0x3A gives left 3 → 'd' and right 10 → 'k', so "dk". The ID therefore
     * always starts with a letter, as the xsd:ID type of SAML IDs requires.
     */
    private String createID () {
    	byte[] bytes = new byte[20];
        Random random = new Random();
    	random.nextBytes(bytes);
    	char[] charMapping = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 
    			'j', 'k', 'l', 'm', 'n', 'o', 'p' };
    	char[] chars = new char[40];
    	for (int i = 0; i < bytes.length; i++) {
    		// The mask is needed because bytes are signed and the shift extends the sign; byte -1
    		// shifted right by 4 is still -1, and masking it gives 15, which maps to 'p'.
    		int left = (bytes[i] >> 4) & 0x0f;
    		int right = bytes[i] & 0x0f;
    		chars[i * 2] = charMapping[left];
    		chars[i * 2 + 1] = charMapping[right];
    	}
    	return String.valueOf(chars);
	}
    
    
    /**
     * Escapes a value for use inside a double-quoted HTML attribute.
     * Returns null for null input.
     */
    private static String escapeHtmlAttribute(String value){
    	// null passes through as null so that callers can hand the result straight to append.
    	if (value == null){
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++){
    		char c = value.charAt(i);
    		switch (c){
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			// The single quote is escaped as well, so the result also fits inside
    			// single-quoted attributes.
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    
    /**
     * Well, this has an unfortunate name but it logs the message.
     */
    static void logMessage(String desc, org.w3c.dom.Element xml){
    	
    	// The transformer is only set up when debug logging is on, so serialization costs nothing
    	// otherwise.
    	if (logger.isDebugEnabled()){
    	
	    	String ret; 
	    	try {
	            TransformerFactory tf = TransformerFactory.newInstance();
	    		Transformer t = tf.newTransformer();
	            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	            t.setOutputProperty(OutputKeys.INDENT, "yes");
	            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
	            
	            ByteArrayOutputStream bo = new ByteArrayOutputStream ();
	            // The DOM is serialized through a UTF-8 writer and then decoded as UTF-8 ("UTF8"
	            // is Java's alias for it), without an XML declaration.
	            t.transform(new DOMSource (xml), new StreamResult (new OutputStreamWriter(bo, "utf-8")));
				    
				ret = new String(bo.toString("UTF8"));
				logger.debug(desc + "\n" + ret);
	    	} catch (TransformerException e){
	    		// Failures are only logged, so problems while logging never interrupt building a
	    		// request or processing a response.
	    		logger.warn("Exception during logging XML", e);
	    	}catch (UnsupportedEncodingException e){
	    		logger.warn("Exception during logging XML", e);
	    	}
    	}
    }
}
