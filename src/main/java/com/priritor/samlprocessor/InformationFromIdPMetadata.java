/*
 * Holds values taken from an identity provider's metadata: entity id, single sign-on POST URL,
 * signing certificate and a name-to-value attribute map. It uses field-based JAXB binding and JSON
 * mapping that skips unknown properties.
 */
package com.priritor.samlprocessor;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class InformationFromIdPMetadata {
	public String entityId;
	
	public String ssoPOSTUrl;
	
	public String signingCertificate;
	
	public Map<String,String> attributes;
	
	/**
	 * Prints one labelled line per field, then one key: value line per attribute entry in the
	 * map's iteration order.
	 */
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("entityId: " + entityId);
		ret.append("\nssoPostUrl: " + ssoPOSTUrl);
		ret.append("\nsigningCertificate: " + signingCertificate);
		for(String key : attributes.keySet()) {
			ret.append("\n"+key+": "+attributes.get(key));
		}
		return ret.toString();
	}
	
}
