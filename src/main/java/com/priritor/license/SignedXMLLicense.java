/*
 * Reads a license XML document, binds it into this object through JAXB and checks its XML
 * signature against a public key from a keystore bundled on the classpath. The String and File
 * variants of readLicense both lead into the InputStream variant. That variant parses once into a
 * DOM, unmarshals the license fields from it and then validates the first Signature element,
 * recording the outcome in three transient flags. A file that is missing or cannot be parsed or
 * bound yields an EmptyLicense rather than an exception. Queries such as isValid, getFeature and
 * isValidForHost then read only the bound fields and those flags.
 */
package com.priritor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XmlRootElement(name="license")
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedXMLLicense implements License {
	private static final Logger logger = LoggerFactory.getLogger(SignedXMLLicense.class);
	
	/**
	 * Alias of the certificate whose public key verifies signatures; if it is not in the keystore
	 * at KEYSTORE, key selection fails and the signature counts as invalid.
	 */
	public static final String KEYALIAS = "signlicense";
	public static final String KEYSTORE = "/com/priritor/license/licenseValidation.jks";
	public static final String KEYSTOREPASS = "validate";	
	/**
	 * Feature name that, when it appears in the list, makes getFeature grant any requested name
	 * with an unlimited count.
	 */
	public static final String ANYFEATURE = "any";
	
	
	
	/**
	 * Bound from a features wrapper element holding one feature element per entry; getFeatures and
	 * getFeature walk it in document order.
	 */
	@XmlElementWrapper(name="features")
	@XmlElement(name="feature")
	private List<XMLFeature> featureList;
	
	private Date validUntil;
	
	private Date issuedDate;
	
	private String issuedTo;
	
	private String issuedBy;
	
	/**
	 * Optional host binding; when it is null, isValidForHost accepts every host.
	 */
	private String hostId;
	
	/**
	 * Was the signature of the XML valid?
	 */
	@XmlTransient
	private boolean signatureValid = false;
	
	/**
	 * Has the XML been modified after signing it?
	 * 
	 * This field can only be set if the signature value itself is valid but the validation of the whole
	 * signature failed.
	 */	
	@XmlTransient
	private boolean modifiedAfterSignature = false;
	
	/**
	 * Was the signature made with a key other than the validation key?
	 * 
	 * This field is set if the signature value itself could not be validated with the validation key.
	 */
	@XmlTransient
	private boolean signatureKeyMismatch = false;
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the RuntimeException path exists
	 * only to satisfy the checked exception.
	 */
	public static SignedXMLLicense readLicense(String xmlString) {
		try {
			return readLicense(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only a missing file is handled here, by returning an EmptyLicense; parse and signature
	 * problems are handled by the stream variant.
	 */
	public static SignedXMLLicense readLicense(File pathToXML) {
		InputStream inStream = null;
		SignedXMLLicense ret;
		try {
			inStream = new FileInputStream(pathToXML);
			ret = readLicense(inStream);
		} catch (FileNotFoundException e) {
			logger.error("License file not found: "+e.getMessage());
			logger.warn("Creating empty license");
			return new EmptyLicense();
		}
			
		// The stream is closed only after parsing and validation have finished, and a failure to
		// close is ignored because the license is already built.
		try {
			inStream.close();
		} catch (IOException e) {}
		return ret;
	}
	
	public static SignedXMLLicense readLicense(InputStream inStream) {
		  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		  dbf.setNamespaceAware(true);
		  Document doc;
		  SignedXMLLicense license;
		  try {
			  // Rejecting any DOCTYPE makes parsing fail for documents that declare one; such a
			  // document, like any other parse failure, ends up as an EmptyLicense through the
			  // catch below.
			  dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			  doc = dbf.newDocumentBuilder().parse(inStream);
			  JAXBContext context = JAXBContext.newInstance(SignedXMLLicense.class);
			  Unmarshaller unmarshaller = context.createUnmarshaller();
			  // The same DOM is reused for the signature check below, so the bound fields and the
			  // verified content come from a single parse.
			  license = (SignedXMLLicense) unmarshaller.unmarshal(doc.getFirstChild());
		  } catch (Exception e) {
			  logger.error("Error reading license file: "+e.getClass()+": "+e.getMessage());
			  logger.warn("Creating empty license");
			  license = new EmptyLicense();
			  return license;
		  }

		  // Matches by tag name only and takes the first match; a license without a Signature
		  // element keeps signatureValid false and both diagnostic flags false.
		  NodeList signatureNodeList = doc.getElementsByTagName("Signature");
		  if(signatureNodeList.getLength()==0) {
			  logger.error("No signature found in license!");
			  license.signatureValid = false;
			  return license;
		  }
		  Node signatureNode = signatureNodeList.item(0);
		  
		  
		  
		  // The selector ignores any key info carried in the document and always supplies the
		  // bundled certificate's key.
		  DOMValidateContext validateContext = new DOMValidateContext(new LicenseSigningCertificateSelector(), signatureNode);
		  XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		  try {
			XMLSignature signature = fac.unmarshalXMLSignature(validateContext);
			// validate checks both the reference digests over the signed content and the signature
			// value; only when it fails are the two diagnostic flags worked out.
			license.signatureValid = signature.validate(validateContext);
			if(!license.signatureValid) {
				//Try to validate the signature value to see if the file was modified after signing it
				boolean signatureValueStatus = signature.getSignatureValue().validate(validateContext);
				//If the signature value is valid but the 'signature.validate' call failed
				//then we know that the object has been modified since signing. We could not
				//have gotten this signature without an error, if tampering had been done 
				//before signing.
				if(signatureValueStatus) {
					//The file was tempered with after signing it
					license.modifiedAfterSignature = true;
					license.signatureKeyMismatch = false;
				} else {
					//The signature value does not match the validation key, so the license
					//was signed with a different key
					license.signatureValid = false;
					license.signatureKeyMismatch = true;
				} 
			} 
		} catch (Exception e) {
			// Errors during unmarshalling, validation or key selection, including a missing
			// keystore or alias, land here and leave both diagnostic flags false.
			logger.error("License signature validation failed.");
			license.signatureValid = false;
		}
	  
		return license;
	}
	
	@Override
	public List<Feature> getFeatures() {
		// Builds a fresh list, so callers that change it do not alter the license's own feature
		// list.
		List<Feature> ret = new LinkedList<Feature>();
		for(Feature feature : featureList) {
			ret.add(feature);
		}
		return ret;
	}
	
	/**
	 * Returns the first entry in list order that either matches the name exactly or is named any.
	 * Example: with features [any, report], asking for report returns the synthetic feature with
	 * count Integer.MAX_VALUE because any comes first, while with [report, any] the real report
	 * entry is returned. Returns null when neither is found.
	 */
	@Override
	public Feature getFeature(String name) {
		for(Feature feature : featureList) {
			if(feature.getName().equals(name)) {
				return feature;
			} else if(feature.getName().equals(ANYFEATURE)) {
				return new Feature() {
					
					@Override
					public String getName() {
						return name;
					}
					
					@Override
					public String getDescription() {
						return "License covers any feature.";
					}
					
					@Override
					public int getCount() {
						return Integer.MAX_VALUE;
					}
					
					@Override
					public String toString() {
						return getName()+":"+getDescription()+":"+getCount();
					}
				};
			}
		}
		return null;
	}
	
	@Override
	public Date getIssuedDate() {
		return issuedDate;
	}
	
	@Override
	public Date getValidUntil() {
		return validUntil;
	}
	
	@Override
	public boolean isSignatureValid() {
		return signatureValid;
	}
	
	@Override
	public boolean isFeatureLicensed(String featureName) {
		Feature feature = getFeature(featureName);
		return feature!=null;
	}
	
	/**
	 * The count is a minimum: a feature with count 5 satisfies requests for 1 through 5 but not 6,
	 * and the any wildcard satisfies every count.
	 */
	@Override
	public boolean isFeatureLicensed(String featureName, int count) {
		Feature feature = getFeature(featureName);
		if(feature==null) return false;
		return feature.getCount()>=count;
	
	}
	
	/**
	 * hostId is the license field and hostid the caller's value. An unbound license accepts every
	 * host, null included; a bound license rejects null and otherwise needs an exact,
	 * case-sensitive match.
	 */
	@Override
	public boolean isValidForHost(String hostid) {
		if(hostId==null) return true;
		if(hostid==null) return false;
		return hostid.equals(hostId);
	}
	
	public boolean isModifiedAfterSignature() {
		return modifiedAfterSignature;
	}
	
	public boolean isSignatureKeyMismatch() {
		return signatureKeyMismatch;
	}
	
	public boolean isLoadSuccessful() {
		//This is a valid license object so it was loaded successful
		return true;
	}
	
	@Override
	public String getHostId() {
		return hostId;
	}
	
	/**
	 * Both conditions are needed, so a correctly signed license past its date and an unexpired one
	 * with a failed signature are both invalid; the host binding plays no part here.
	 */
	@Override
	public boolean isValid() {
		return signatureValid && isBeforeValidUntil();
	}
	
	/**
	 * Compares against now plus one day, so the license stops counting as valid one day before
	 * validUntil. Example: with validUntil 12 hours ahead, tomorrow is already after it and the
	 * result is false; with validUntil 36 hours ahead it is true. A missing date counts as
	 * expired.
	 */
	@Override
	public boolean isBeforeValidUntil() {
		if(validUntil==null) return false;
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, 1);
		Date tomorrow = now.getTime();
		return tomorrow.before(validUntil);
	}

	@Override
	public String getIssuedTo() {
		return issuedTo;
	}

	@Override
	public String getIssuedBy() {
		return issuedBy;
	}
	
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("Issued to:       "+issuedTo+"\n");
		ret.append("Issued by:       "+issuedBy+"\n");
		// Dates are printed with SimpleDateFormat's default pattern for the default locale.
		ret.append("Issued date:     "+new SimpleDateFormat().format(getIssuedDate())+"\n");
		ret.append("Valid until:     "+new SimpleDateFormat().format(getValidUntil())+"\n");
		ret.append("Host ID:     "+getHostId()+"\n");
		ret.append("Signature valid: "+signatureValid+"\n");
		ret.append("License valid:   "+isValid()+"\n");
		ret.append("Features licensed:\n");
		List<Feature> featureList = getFeatures();
		for(Feature feature : featureList) {
			ret.append("  "+feature.getCount()+": "+feature.getName()+": "+feature.getDescription()+"\n");
		}
		return ret.toString();
	}
	
	
	/**
	 * Used by DOMValidateContext; the keystore is loaded from the classpath with the fixed
	 * password on every select call.
	 */
	public static class LicenseSigningCertificateSelector extends KeySelector {

		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
				AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
			try {
				KeyStore ks = KeyStore.getInstance("JKS");
				ks.load(LicenseSigningCertificateSelector.class.getResourceAsStream(KEYSTORE), KEYSTOREPASS.toCharArray());
				Certificate cert = ks.getCertificate(KEYALIAS);
				final PublicKey publicKey = cert.getPublicKey();
				return new KeySelectorResult() {
					@Override
					public Key getKey() {
						return publicKey;
					}
				};
			} catch(Exception e) {
				// Wrapping the failure makes signature handling throw, which readLicense catches
				// and treats as an invalid signature.
				throw new KeySelectorException(e);
			}
		}
		
	}
	
}
