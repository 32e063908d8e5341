/*
 * Turns SAML 2.0 traffic for one or more identity providers into calls on per-provider
 * SingleIdpSAMLProcessor instances. The constructor picks one of two modes: a lone provider with
 * no issuer handles everything, or else providers are looked up by numeric id for outgoing
 * requests and by issuer string for incoming responses. An incoming response goes from Base64 text
 * to a DOM element, then to an OpenSAML Response, then to the chosen provider. OpenSAML must be
 * bootstrapped before any builder, marshaller or unmarshaller is used, which the static block does
 * once when the class loads.
 */
package com.priritor.samlprocessor;

import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SAMLProcessor {
	private final static Logger logger = LoggerFactory.getLogger(SAMLProcessor.class);

	/*
	 * this static block is required for OpenSAML initalization
	 */
	static {
		logger.debug("Bootstrapping OpenSAML");
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			// A failed bootstrap aborts class initialisation, so the JVM reports an
			// ExceptionInInitializerError and the class cannot be used at all.
			throw new RuntimeException("Bootstrapping OpenSAML failed", e);
		}
	}

	/**
	 * Filled only when singleSamlProcessor is null; keyed by IdpConfiguration.getId() and read by
	 * the two request-building methods.
	 */
	protected final Map<Integer, SingleIdpSAMLProcessor> samlProcessorsById = new HashMap<Integer, SingleIdpSAMLProcessor>();
	/**
	 * Keyed by the configured issuer string and matched exactly against the Issuer of an incoming
	 * Response.
	 */
	protected final Map<String, SingleIdpSAMLProcessor> samlProcessorsByIssuer = new HashMap<String, SingleIdpSAMLProcessor>();
	/**
	 * Non-null only in single-provider mode; each public dispatching method checks it first and
	 * then ignores the id or issuer it was given.
	 */
	protected final SingleIdpSAMLProcessor singleSamlProcessor;

	public SAMLProcessor(String consumerURL, List<IdpConfiguration> idpConfigurations) throws SAMLProcessorException {
		try {
			// Single mode needs exactly one configuration whose issuer is null or blank after
			// trimming, e.g. one entry with issuer "  " qualifies, while two blank-issuer entries
			// go to the map branch.
			if (idpConfigurations.size() == 1 && (idpConfigurations.get(0).getIssuer() == null || idpConfigurations.get(0).getIssuer().trim().isEmpty())) {
				IdpConfiguration idpConfiguration = idpConfigurations.get(0);
				singleSamlProcessor = new SingleIdpSAMLProcessor(idpConfiguration.getUrl(), idpConfiguration.getIssuer(), idpConfiguration.getUseridAttribute(),
						consumerURL, idpConfiguration.getRelayStateParameterName(), idpConfiguration.getCertificate(),
						idpConfiguration.isOmitRequestedAuthnContext(), idpConfiguration.getUseridTransformationRegex(),
						idpConfiguration.getUseridTransformationReplacement());
			} else {
				singleSamlProcessor = null;
				// An empty list leaves both maps empty, so every later lookup throws; entries that
				// share an id or an issuer overwrite earlier ones, and the last configuration
				// wins.
				for (IdpConfiguration idpConfiguration : idpConfigurations) {
					SingleIdpSAMLProcessor processor = new SingleIdpSAMLProcessor(idpConfiguration.getUrl(), idpConfiguration.getIssuer(), idpConfiguration
							.getUseridAttribute(), consumerURL, idpConfiguration.getRelayStateParameterName(), idpConfiguration.getCertificate(),
							idpConfiguration.isOmitRequestedAuthnContext(), idpConfiguration.getUseridTransformationRegex(), idpConfiguration
									.getUseridTransformationReplacement());
					samlProcessorsById.put(idpConfiguration.getId(), processor);
					samlProcessorsByIssuer.put(idpConfiguration.getIssuer(), processor);
				}
			}
		} catch (CertificateException e) {
			// A certificate error from any single provider aborts construction of the whole
			// processor.
			throw new SAMLProcessorException(e);
		}
	}

	/**
	 * Returns the single provider's redirect URL whatever idpid is; in map mode an unknown id
	 * throws instead of falling back to another provider.
	 */
	public String buildRedirectToIdPurl(HttpServletRequest request, String originalUrl, int idpid) throws SAMLProcessorException {
		if (singleSamlProcessor != null) {
			return singleSamlProcessor.buildRedirectToIdPurl(request, originalUrl);
		}

		SingleIdpSAMLProcessor processor = samlProcessorsById.get(idpid);
		if (processor == null) {
			throw new SAMLProcessorException("No Identity provider found with id " + idpid);
		}
		return processor.buildRedirectToIdPurl(request, originalUrl);
	}

	/**
	 * Same provider selection as buildRedirectToIdPurl, but yields HTML for the POST binding
	 * instead of a redirect URL.
	 */
	public String buildPOSTtoIdPFormHtml(String originalUrl, int idpid) throws SAMLProcessorException {
		if (singleSamlProcessor != null) {
			return singleSamlProcessor.buildPOSTtoIdPFormHtml(originalUrl);
		}
		SingleIdpSAMLProcessor processor = samlProcessorsById.get(idpid);
		if (processor == null) {
			throw new SAMLProcessorException("No Identity provider found with id " + idpid);
		}
		return processor.buildPOSTtoIdPFormHtml(originalUrl);
	}

	public Element readElementFromBase64samlResponseString(String responseString) throws SAXException, IOException, ParserConfigurationException {
		// Instantiate a factory for a DocumentBuilder
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the SAML namespace on the root element, which OpenSAML needs
		// to pick the matching unmarshaller.
		documentBuilderFactory.setNamespaceAware(true);
		// reject DOCTYPE declarations so external entities cannot be resolved
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		documentBuilderFactory.setExpandEntityReferences(false);
		// Instantiate a DocumentBuilder
		DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
		// The decoded XML is logged in full at debug level before it is parsed.
		byte[] decodedBytes = Base64.decode(responseString);
		String decodedResponseMessage = new String(decodedBytes);
		logger.debug("Unformatted SAML Response:");
		logger.debug(decodedResponseMessage);
		InputStream is = new ByteArrayInputStream(decodedResponseMessage.getBytes());
		Document document = docBuilder.parse(is);
		// Only the root element is returned; processSAMLResponseMessage expects it to unmarshal
		// into a Response.
		Element element = document.getDocumentElement();
		return element;
	}

	public SAMLResponseContent processSAMLResponseMessage(String base64samlResponseString) throws SAMLProcessorException {
		try {
			Element element = readElementFromBase64samlResponseString(base64samlResponseString);
			return processSAMLResponseMessage(element);
		} catch (Exception e) {
			// Decoding, parsing and processing failures all reach the caller as one
			// SAMLProcessorException type.
			throw new SAMLProcessorException(e);
		}
	}

	public SAMLResponseContent processSAMLResponseMessage(Element element) throws SAMLProcessorException {

		try {
			// convert Element to Response Object
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
			Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
			XMLObject responseXmlObj = unmarshaller.unmarshall(element);
			if (responseXmlObj == null) {
				throw new SAMLProcessorException("SAML Response is null");
			}
			// The guard avoids serialising the whole DOM when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("SAMLResponse:\n" + elementToString(responseXmlObj.getDOM()));
			}

			// A root that is not a Response fails this cast; that ClassCastException, like every
			// exception in this block, is rethrown wrapped, and the SAMLProcessorExceptions thrown
			// inside the block also end up as the cause of a new one.
			Response response = (Response) responseXmlObj;

			// The issuer is read and logged in both modes, although only map mode dispatches on
			// it.
			Issuer issuer = response.getIssuer();
			String issuerName = issuer.getValue();
			logger.debug("Issuer is {}", issuerName);
			if (singleSamlProcessor != null) {
				return singleSamlProcessor.processSAMLResponse(response);
			}
			// Lookup is by exact string, so an issuer that differs from the configured one only in
			// case or whitespace is rejected.
			SingleIdpSAMLProcessor processor = samlProcessorsByIssuer.get(issuerName);
			if (processor == null) {
				throw new SAMLProcessorException("No SAMLProcessor configured for IdP " + issuerName);
			}
			return processor.processSAMLResponse(response);
		} catch (Exception e) {
			throw new SAMLProcessorException(e);
		}

	}

	/**
	 * Builds service-provider metadata in which consumerURL serves as both the entityID and the
	 * single HTTP-POST assertion consumer location at index 0, with signed assertions requested
	 * and the unspecified NameID format offered.
	 */
	public String generateMetadata(String consumerURL) throws SAMLProcessorException {
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

		//EntityID
		EntityDescriptor spEntityDescriptor = (EntityDescriptor) builderFactory.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME).buildObject(
				EntityDescriptor.DEFAULT_ELEMENT_NAME);
		spEntityDescriptor.setEntityID(consumerURL);

		//EntityID.SPSSODescriptor
		SPSSODescriptor spSSODescriptor = (SPSSODescriptor) builderFactory.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME).buildObject(
				SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		spSSODescriptor.setWantAssertionsSigned(true);

		//EntityID.SPSSODescriptor.AssertionConsumerService
		AssertionConsumerService assertionConsumerService = (AssertionConsumerService) builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME)
				.buildObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		assertionConsumerService.setIndex(0);
		assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		assertionConsumerService.setLocation(consumerURL);
		spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);

		//EntityID.SPSSODescriptor.NameIDFormat
		NameIDFormat nameIDFormat = (NameIDFormat) builderFactory.getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME).buildObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
		nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		spSSODescriptor.getNameIDFormats().add(nameIDFormat);

		//EntityID.SPSSODescriptor.protocolSupportEnumeration
		spSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");

		// The descriptor is attached once all its children are set; the marshaller below walks
		// this finished tree.
		spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Marshaller out = Configuration.getMarshallerFactory().getMarshaller(spEntityDescriptor);
			// Marshalling into a fresh empty Document makes the EntityDescriptor its root element.
			out.marshall(spEntityDescriptor, document);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key is read by the Apache/Xalan transformer; a transformer that ignores it
			// indents by its own default.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);
			DOMSource source = new DOMSource(document);
			// Unlike elementToString, the XML declaration is kept, so the output is a standalone
			// metadata document.
			t.transform(source, streamResult);
			stringWriter.close();

			String resultString = stringWriter.toString();
			logger.debug(resultString);
			return resultString;
		} catch (Exception e) {
			throw new SAMLProcessorException("Error generating Metadata", e);
		}
	}

	/**
	 * Serialises an element as indented text without an XML declaration, for logging; transformer
	 * and encoding failures are logged as warnings and returned as a message string rather than
	 * thrown, so callers always get a String.
	 */
	public static String elementToString(Element xml) {
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			t.transform(new DOMSource(xml), new StreamResult(new OutputStreamWriter(bo, "utf-8")));
			String ret = new String(bo.toString("UTF8"));
			return ret;
		} catch (TransformerException e) {
			logger.warn("Exception during logging XML", e);
			return "Creating String from Element failed: TransformerException: " + e.getMessage();
		} catch (UnsupportedEncodingException e) {
			logger.warn("Exception during logging XML", e);
			return "Creating String from Element failed: UnsupportedEncodingException: " + e.getMessage();
		}
	}
}
