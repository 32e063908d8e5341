package de.priritor.reconfigure.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * Lets the REST resources read and write JSON by the Jackson annotations only, as the configuration is stored, and
 * not by the JAXB element names (e.g. {@code idpConfigurations}, not {@code idpConfiguration}).
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }
}
