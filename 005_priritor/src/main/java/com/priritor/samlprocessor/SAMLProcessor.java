/*
 * Routes SAML single sign-on work to one processor per identity provider (IdP) and reads and
 * writes SAML metadata. The constructor picks between two modes. In single mode, one configuration
 * with a blank issuer gets one shared processor. Otherwise processors are indexed by configuration
 * id, used for outgoing requests, and by issuer, used for incoming responses. An incoming response
 * is Base64-decoded, parsed to DOM, unmarshalled by OpenSAML, checked for a reused ID when that is
 * enabled, and then handed to the matching processor. Service-provider metadata is built with
 * OpenSAML builders, and IdP metadata is read from a string, a URL or a provider into an
 * InformationFromIdPMetadata.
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

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SAMLProcessor
{
   private static final Logger logger = LoggerFactory.getLogger(SAMLProcessor.class);
   /**
    * Keyed by IdpConfiguration id and used by the two request-building methods; stays empty in
    * single mode.
    */
   protected final Map<Integer, SingleIdpSAMLProcessor> samlProcessorsById;
   /**
    * Keyed by the configured issuer and matched against the Issuer value of incoming responses;
    * stays empty in single mode.
    */
   protected final Map<String, SingleIdpSAMLProcessor> samlProcessorsByIssuer;
   /**
    * One store per instance, consulted and filled only when enforceResponseIDUniqueness is true.
    */
   protected final ResponseIDStore responseIDStore = new ResponseIDStore();
   protected final boolean enforceResponseValidityDates;
   protected final boolean enforceResponseIDUniqueness;

   /**
    * Runs once when the class loads, before any builder, marshaller or unmarshaller lookup. A
    * failure surfaces as an ExceptionInInitializerError, so the class cannot be used at all.
    */
   static
   {
      logger.debug("Bootstrapping OpenSAML");
      try
      {
         DefaultBootstrap.bootstrap();
      }
      catch (ConfigurationException e)
      {
         throw new RuntimeException("Bootstrapping OpenSAML failed", e);
      }
   }

   /**
    * Non-null exactly in single mode; every dispatch method checks it first and then ignores the
    * maps and the idpid or issuer it was given.
    */
   protected final SingleIdpSAMLProcessor singleSamlProcessor;

   public SAMLProcessor(String consumerURL, List<IdpConfiguration> idpConfigurations, boolean enforceResponseValidityDates, boolean enforceResponseIDUniqueness) throws SAMLProcessorException
   {
      samlProcessorsById = new HashMap<>();
      samlProcessorsByIssuer = new HashMap<>();
      this.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
      this.enforceResponseValidityDates = enforceResponseValidityDates;
      try
      {
        // Single mode needs exactly one configuration whose issuer is null or only whitespace. For
        // example, one configuration with issuer "  " gives single mode, while one configuration
        // with a real issuer gives maps of size 1. An empty list takes the else branch and leaves
        // both maps empty, so every later lookup throws.
        if (idpConfigurations.size() == 1 && (idpConfigurations.get(0).getIssuer() == null || idpConfigurations.get(0).getIssuer().trim().isEmpty()))
        {
           IdpConfiguration idpConfiguration = idpConfigurations.get(0);
           singleSamlProcessor = new SingleIdpSAMLProcessor(
              idpConfiguration.getUrl(),
              idpConfiguration.getIssuer(),
              idpConfiguration.getUseridAttribute(),
              idpConfiguration.getEmailAttribute(),
              idpConfiguration.getFullnameAttribute(),
              idpConfiguration.getGroupAttribute(),
              consumerURL,
              idpConfiguration.getRelayStateParameterName(),
              idpConfiguration.getCertificate(),
              idpConfiguration.getSecondCertificate(),
              idpConfiguration.isOmitRequestedAuthnContext(),
              idpConfiguration.getUseridTransformationRegex(),
              idpConfiguration.getUseridTransformationReplacement(),
              idpConfiguration.isLowercaseConvert(),
              idpConfiguration.getGroupsForNewUsersList(),
              idpConfiguration.getGroupsForNewSdCustomersList(),
              idpConfiguration.isEnableUserUpdate(),
              idpConfiguration.isRemoveFromGroups(),
              idpConfiguration.isUpdateExisting(),
              idpConfiguration.getDirectoryIdForNewUsers(),
              this.enforceResponseValidityDates
          );
        }
        else
        {
           singleSamlProcessor = null;
           for (IdpConfiguration idpConfiguration : idpConfigurations)
           {
              SingleIdpSAMLProcessor processor = new SingleIdpSAMLProcessor(
                  idpConfiguration.getUrl(),
                  idpConfiguration.getIssuer(),
                  idpConfiguration.getUseridAttribute(),
                  idpConfiguration.getEmailAttribute(),
                  idpConfiguration.getFullnameAttribute(),
                  idpConfiguration.getGroupAttribute(),
                  consumerURL,
                  idpConfiguration.getRelayStateParameterName(),
                  idpConfiguration.getCertificate(),
                  idpConfiguration.getSecondCertificate(),
                  idpConfiguration.isOmitRequestedAuthnContext(),
                  idpConfiguration.getUseridTransformationRegex(),
                  idpConfiguration.getUseridTransformationReplacement(),
                  idpConfiguration.isLowercaseConvert(),
                  idpConfiguration.getGroupsForNewUsersList(),
                  idpConfiguration.getGroupsForNewSdCustomersList(),
                  idpConfiguration.isEnableUserUpdate(),
                  idpConfiguration.isRemoveFromGroups(),
                  idpConfiguration.isUpdateExisting(),
                  idpConfiguration.getDirectoryIdForNewUsers(),
                  this.enforceResponseValidityDates);

             // HashMap.put overwrites, so when two configurations share an id or an issuer the
             // later one in the list wins that key. A null issuer is stored under the null key.
             samlProcessorsById.put(idpConfiguration.getId(), processor);
             samlProcessorsByIssuer.put(idpConfiguration.getIssuer(), processor);
           }
        }
      }
      catch (CertificateException e)
      {
         throw new SAMLProcessorException(e);
      }
   }

   public String buildRedirectToIdPurl(HttpServletRequest request, String originalUrl, int idpid, String issuerUrl, Map<String, String> parametersToPassthrough) throws SAMLProcessorException
   {
      // In single mode idpid is ignored, so any id reaches the one processor.
      if (singleSamlProcessor != null)
      {
         return singleSamlProcessor.buildRedirectToIdPurl(request, originalUrl, issuerUrl, parametersToPassthrough);
      }
      SingleIdpSAMLProcessor processor = samlProcessorsById.get(idpid);
      if (processor == null)
      {
         throw new SAMLProcessorException("No Identity provider found with id " + idpid);
      }
      return processor.buildRedirectToIdPurl(request, originalUrl, issuerUrl, parametersToPassthrough);
   }

   /**
    * Dispatches by idpid the same way as buildRedirectToIdPurl, but returns a form page for the
    * POST binding instead of a redirect URL.
    */
   public String buildPOSTtoIdPFormHtml(String originalUrl, int idpid, String issuerUrl, Map<String, String> parametersToPassthrough) throws SAMLProcessorException
   {
      if (singleSamlProcessor != null)
      {
         return singleSamlProcessor.buildPOSTtoIdPFormHtml(originalUrl, issuerUrl, parametersToPassthrough);
      }
      SingleIdpSAMLProcessor processor = samlProcessorsById.get(idpid);
      if (processor == null)
      {
         throw new SAMLProcessorException("No Identity provider found with id " + idpid);
      }
      return processor.buildPOSTtoIdPFormHtml(originalUrl, issuerUrl, parametersToPassthrough);
   }

   public Element readElementFromBase64samlResponseString(String responseString) throws SAXException, IOException, ParserConfigurationException
   {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed so the OpenSAML unmarshaller can pick a type by the
      // element's qualified name.
      documentBuilderFactory.setNamespaceAware(true);
      logger.debug("Setting http://xml.org/sax/features/external-general-entities to false");
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      logger.debug("Setting http://apache.org/xml/features/disallow-doctype-decl to true");
      // With DOCTYPE declarations rejected, any document that carries one fails to parse and ends
      // up as a SAMLProcessorException in the caller below.
      documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
      byte[] decodedBytes = Base64.decode(responseString);
      // Both the byte-to-String step and getBytes on the next line use the platform default
      // charset.
      String decodedResponseMessage = new String(decodedBytes);
      logger.debug("Unformatted SAML Response:");
      logger.debug(decodedResponseMessage);
      InputStream is = new ByteArrayInputStream(decodedResponseMessage.getBytes());
      Document document = docBuilder.parse(is);
      Element element = document.getDocumentElement();
      return element;
   }

   public SAMLResponseContent processSAMLResponseMessage(String base64samlResponseString) throws SAMLProcessorException
   {
      // Logs the raw Base64 text before decoding, so it still appears when decoding or parsing
      // fails.
      logger.debug("Base64-encoded SAML Response: {}", base64samlResponseString);

      try
      {
         Element element = readElementFromBase64samlResponseString(base64samlResponseString);
         // Parsing and every failure in the Element overload are wrapped here, so the caller sees
         // only SAMLProcessorException.
         return processSAMLResponseMessage(element);
      }
      catch (Exception e)
      {
         throw new SAMLProcessorException(e);
      }
   }

   public SAMLResponseContent processSAMLResponseMessage(Element element) throws SAMLProcessorException
   {
      try
      {
         UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();
         // The unmarshaller is chosen from the element's own name, so the DOM root decides which
         // XMLObject type is built.
         Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
         XMLObject responseXmlObj = unmarshaller.unmarshall(element);
         if (responseXmlObj == null)
         {
            throw new SAMLProcessorException("SAML Response is null");
         }

         if (logger.isDebugEnabled())
         {
            // The string is built only when debug logging is on, because serializing the whole DOM
            // costs a full transform per response.
            logger.debug("SAMLResponse:\n" + elementToString(responseXmlObj.getDOM()));
         }
         // A root that is not a Response throws ClassCastException, which the catch below wraps.
         Response response = (Response) responseXmlObj;

         Issuer issuer = response.getIssuer();
         String issuerName = issuer == null ? null : issuer.getValue();

         // The ID is recorded before the issuer is matched and before the processor checks the
         // response, so an ID is used up even when later processing fails. A replayed ID throws
         // inside the try and is therefore wrapped a second time by the catch.
         if (enforceResponseIDUniqueness)
         {
            String responseID = response.getID();
            if (responseIDStore.contains(responseID))
            {
               throw new SAMLProcessorException("Response ID " + responseID + " has already been used.");
            }
            responseIDStore.add(responseID);
         }

         logger.debug("Issuer is {}", issuerName);

         // In single mode the issuer is only logged and never compared against configuration.
         if (singleSamlProcessor != null)
         {
            return singleSamlProcessor.processSAMLResponse(response);
         }
         // A response with no Issuer gives null here, which matches only a configuration whose
         // issuer was null in multi-IdP mode.
         SingleIdpSAMLProcessor processor = samlProcessorsByIssuer.get(issuerName);
         if (processor == null)
         {
            throw new SAMLProcessorException("No SAMLProcessor configured for IdP " + issuerName);
         }
         return processor.processSAMLResponse(response);
      }
      catch (Exception e)
      {
         throw new SAMLProcessorException(e);
      }
   }

   /**
    * Builds a one-role EntityDescriptor in which the entity ID and the assertion-consumer location
    * are both consumerURL. It has a single POST-binding consumer at index 0, signed assertions
    * requested, and the unspecified NameID format.
    */
   public String generateMetadata(String consumerURL) throws SAMLProcessorException
   {
      XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
      EntityDescriptor spEntityDescriptor = (EntityDescriptor) builderFactory.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME).buildObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
      spEntityDescriptor.setEntityID(consumerURL);
      SPSSODescriptor spSSODescriptor = (SPSSODescriptor)
              builderFactory.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME).buildObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
      spSSODescriptor.setWantAssertionsSigned(true);
      AssertionConsumerService assertionConsumerService = (AssertionConsumerService)
              builderFactory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME).buildObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
      assertionConsumerService.setIndex(0);
      assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
      assertionConsumerService.setLocation(consumerURL);
      spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);
      NameIDFormat nameIDFormat = (NameIDFormat) builderFactory.getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME).buildObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
      nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
      spSSODescriptor.getNameIDFormats().add(nameIDFormat);
      spSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
      // The SP descriptor is attached only after all its children are added, so the marshaller
      // below sees the full tree.
      spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);

      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.newDocument();
         Marshaller out = Configuration.getMarshallerFactory().getMarshaller(spEntityDescriptor);
         // Marshalling into a fresh empty Document makes the entity descriptor that document's
         // root element.
         out.marshall(spEntityDescriptor, document);

         TransformerFactory tf = TransformerFactory.newInstance();
         Transformer t = tf.newTransformer();
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         // INDENT alone does not set a width; this processor-specific key sets two spaces per
         // level.
         t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

         StringWriter stringWriter = new StringWriter();
         StreamResult streamResult = new StreamResult(stringWriter);
         DOMSource source = new DOMSource(document);
         t.transform(source, streamResult);
         // Closing a StringWriter has no effect on its contents, so toString still returns the
         // full text.
         stringWriter.close();
         String resultString = stringWriter.toString();
         logger.debug(resultString);
         return resultString;
      }
      catch (Exception e)
      {
         throw new SAMLProcessorException("Error generating Metadata", e);
      }
   }

   public InformationFromIdPMetadata readIdpMetadataFromString(String xmlString) throws MetadataException
   {
      try
      {
         // Both exception branches wrap into MetadataException, so callers deal with one checked
         // type.
         return readIdpMetadata(new XmlStringMetadataProvider(xmlString));
      }
      catch (UnmarshallingException e)
      {
         throw new MetadataException(e);
      }
      catch (MetadataProviderException e)
      {
         throw new MetadataException(e);
      }
   }

   /**
    * Fetches the metadata document with a GET and parses the body the same way as
    * readIdpMetadataFromString. The body is parsed without checking the HTTP status.
    */
   public InformationFromIdPMetadata readIdpMetadataFromURL(String urlString, boolean ignoreCertificate) throws MetadataException, URIException, HttpException, IOException
   {
      // The second argument tells the URI class that urlString is already escaped.
      URI uri = new URI(urlString, true);
      // This connection is created and given a protocol but is never passed to executeMethod.
      HttpConnection con = new HttpConnection(uri.getHost(), uri.getPort());

      HttpClient client = new HttpClient();
      HostConfiguration hc = new HostConfiguration();

      GetMethod httpGET;
      // When ignoreCertificate is true, https goes through EasySSLProtocolSocketFactory with
      // default port 443. The host is set on the HostConfiguration, so the GET carries only the
      // escaped path and query.
      if (ignoreCertificate)
      {

         ProtocolSocketFactory easySSLFac = new EasySSLProtocolSocketFactory();
         Protocol easyhttps = new Protocol("https", easySSLFac, 443);
         con.setProtocol(easyhttps);

         hc.setHost(uri.getHost(), uri.getPort(), easyhttps);
         httpGET = new GetMethod(uri.getEscapedPathQuery());
      }
      else
      {
         // Here the HostConfiguration has no host, so the client takes the host from the absolute
         // URL given to GetMethod.
         httpGET = new GetMethod(urlString);
      }
      client.executeMethod(hc, httpGET);
      String xmlString = httpGET.getResponseBodyAsString();
      return readIdpMetadataFromString(xmlString);
   }

   /**
    * Fills an InformationFromIdPMetadata with the entity ID, the POST SSO location, a signing
    * certificate and an attribute map. It needs the root to be a single EntityDescriptor that has
    * a SAML 2.0 IdP SSO descriptor.
    */
   public InformationFromIdPMetadata readIdpMetadata(MetadataProvider metadataProvider) throws MetadataException
   {
      InformationFromIdPMetadata ret = new InformationFromIdPMetadata();
      try
      {
         // A root of any other type, such as an EntitiesDescriptor, throws ClassCastException,
         // which is not a MetadataProviderException and so is not wrapped.
         EntityDescriptor entityDescriptor = (EntityDescriptor) metadataProvider.getMetadata();
         String entityId = entityDescriptor.getEntityID();
         ret.entityId = entityId;
         IDPSSODescriptor idpSSODescriptor = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
         // When several SSO services use the POST binding, the last one in document order wins;
         // with none, ssoPOSTUrl is left unset.
         for (SingleSignOnService sso : idpSSODescriptor.getSingleSignOnServices())
         {
            if (sso.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"))
            {
               ret.ssoPOSTUrl = sso.getLocation();
            }
         }
         for (KeyDescriptor keyDescriptor : idpSSODescriptor.getKeyDescriptors())
         {
            // Keys marked for encryption are skipped; signing keys and keys with no stated use are
            // both taken.
            if (keyDescriptor.getUse() == UsageType.SIGNING || keyDescriptor.getUse() == UsageType.UNSPECIFIED)
            {
               for (X509Data x509data : keyDescriptor.getKeyInfo().getX509Datas())
               {
                  for (X509Certificate x509cert : x509data.getX509Certificates())
                  {
                     // Each certificate overwrites the one before, so the last certificate of the
                     // last matching key descriptor is kept, as its Base64 text value.
                     ret.signingCertificate = x509cert.getValue();
                  }
               }
            }
         }
         Map<String, String> attributes = new HashMap<>();
         for (Attribute attribute : idpSSODescriptor.getAttributes())
         {
            // Maps friendly name to formal name. Duplicate friendly names keep the last entry, and
            // a missing friendly name becomes the null key.
            attributes.put(attribute.getFriendlyName(),attribute.getName());
         }
         ret.attributes = attributes;
      }
      catch (MetadataProviderException e)
      {
         throw new MetadataException(e);
      }
      return ret;
   }

   /**
    * Serializes a DOM element to an indented XML string without XML declaration.
    * @param xml element to serialize
    * @return the indented XML string, or an error description if serialization fails
    */
   public static String elementToString(Element xml)
   {
      try
      {
         TransformerFactory tf = TransformerFactory.newInstance();
         Transformer t = tf.newTransformer();
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         ByteArrayOutputStream b0 = new ByteArrayOutputStream();
         t.transform(new DOMSource(xml), new StreamResult(new OutputStreamWriter(b0, "utf-8")));
         // The writer above encodes as UTF-8, and decoding with the same charset gives back the
         // original characters.
         String ret = new String(b0.toString("UTF8"));
         return ret;
      }
      catch (TransformerException e)
      {
         logger.warn("Exception during logging XML", e);
         return "Creating String from Element failed: TransformerException: " + e.getMessage();
      }
      catch (UnsupportedEncodingException e)
      {
         logger.warn("Exception during logging XML", e);
         return "Creating String from Element failed: UnsupportedEncodingException: " + e.getMessage();
      }
   }
}
