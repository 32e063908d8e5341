/*
 * Carries the result of a configuration update to JSON and XML output: a success flag, messages
 * and the resulting configuration.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateConfigurationResponse
{
	public UpdateConfigurationResponse(boolean ok, List<String> messages,
			ConfigurationData configurationData)
	{
		this.messages = messages;
		this.ok = ok;
		this.configurationData = configurationData;
	}
	public UpdateConfigurationResponse()
	{

	}

	/**
	 * Named messages in JSON, but in XML each entry becomes its own message element.
	 */
	@JsonProperty(value = "messages")
	@XmlElement(name = "message")
	public List<String> messages = new ArrayList<>();
	public ConfigurationData configurationData = null;
	public boolean ok = false;
}
