/*
 * Serves SAML metadata parsed once from an XML string. The parser pool must be set before
 * unmarshalling, and initialize() runs only after the object is stored. After that, doGetMetadata
 * returns the same object on every call.
 */
package com.priritor.samlprocessor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.opensaml.saml2.metadata.provider.AbstractMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;

public class XmlStringMetadataProvider extends AbstractMetadataProvider {

  private XMLObject metadataObject = null;

  public XmlStringMetadataProvider(String xmlString)
      throws UnmarshallingException, MetadataProviderException {
	try {
		setParserPool(new BasicParserPool());
		InputStream in = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
		metadataObject = super.unmarshallMetadata(in);
		initialize();
	} catch (UnsupportedEncodingException e) {
		// UTF-8 is supported on every Java platform, so this path is not reached.
		throw new RuntimeException(e);
	}
  }

  /** {@inheritDoc} */
  @Override
  protected XMLObject doGetMetadata() throws MetadataProviderException {
    return metadataObject;
  }
}
