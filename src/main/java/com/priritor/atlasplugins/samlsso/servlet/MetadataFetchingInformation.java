package com.priritor.atlasplugins.samlsso.servlet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Information needed to read SAML metadata entry via URL or Metadata XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class MetadataFetchingInformation {
	
	/**
	 * JSON body of the readMetadata request; unknown properties are ignored.
	 */
	public String metadataXML;
	
	public String metadataURL;
	
	public boolean ignoreCertificate;
	
	/**
	 * When absent this is false, so metadataURL is used.
	 */
	public boolean useMetadataxml;

}
