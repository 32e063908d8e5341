/*
 * JAXB root element bound through its two public fields; it carries the configuration and plugin
 * info through the XML export and the XML upload.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportInfo {

	public ConfigurationData configurationData;
	public SSOPluginInfo ssoPluginInfo;
	
}
